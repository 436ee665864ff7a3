/*
 * Runs the AudioUtilities jobs end to end on WAVE files that Sounds writes into the user home. The
 * tests check output lengths, pitch by zero crossings, exact chunk samples, logged failures,
 * leftover temp files, and the progress calls and log lines.
 */
package ch.belsalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.belsalor.operation.AOPitchShift;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 The jobs on audio files: stretch, pitch shift, delimit, their failures and their progress.
 */
public class AudioJobsTest {

	@After
	public void tearDown() {
		// Resets the external logger so that later tests log to System.err again.
		AudioUtilities.setExternalLogger(null);
	}

	@Test
	public void timeStretchChangesDurationAndKeepsPitch() throws Exception {
		File theIn = Sounds.write("tone.wav", Sounds.sine(440, 1), AudioUtilities.CD_SAMPLE_RATE);
		File theLonger = new File(Sounds.DIRECTORY, "longer.wav");
		File theShorter = new File(Sounds.DIRECTORY, "shorter.aiff");
		// A factor of 2 doubles the 44100 samples and 0.5 halves them; the second output goes to
		// an .aiff name and is written as AIFF.
		AudioUtilities.timeStretch(theIn, theLonger, 2f, 4096, null, null);
		AudioUtilities.timeStretch(theIn, theShorter, 0.5f, 4096, 0.2f, null);

		short[] theSamples = Sounds.read(theLonger);
		assertEquals(88200, theSamples.length);
		assertEquals(440, Sounds.frequency(theSamples), 10);
		theSamples = Sounds.read(theShorter);
		assertEquals(22050, theSamples.length);
		assertEquals(440, Sounds.frequency(theSamples), 10);
		assertEquals(0, AudioUtilities.tempFilesToDelete().length);
	}

	@Test
	public void timeStretchPitchShiftRaisesPitchAndIsTracked() throws Exception {
		File theIn = Sounds.write("tone.wav", Sounds.sine(440, 1), AudioUtilities.CD_SAMPLE_RATE);
		File theOut = new File(Sounds.DIRECTORY, "fifth.au");
		// A stretch of 1 keeps 44100 samples, while a shift of 1.5 moves 440 Hz to 660 Hz.
		AudioUtilities.timeStretchPitchShift(theIn, theOut, 1f, 1.5f, 4096, null, null);

		short[] theSamples = Sounds.read(theOut);
		assertEquals(44100, theSamples.length);
		assertEquals(660, Sounds.frequency(theSamples), 15);
		// The last operation the job ran stays readable after the job.
		assertTrue(AudioUtilities.getCurrentOperation() instanceof AOPitchShift);
	}

	@Test
	public void delimitMonoAudioWritesAChunkPerMarker() throws Exception {
		short[] theSound = new short[44100];
		short[] theMarkers = new short[44100];
		for (int i = 0; i < theSound.length; i++) {
			// A ramp that repeats every 30000 samples, so every chunk has distinct values and a
			// misplaced chunk fails the array compare.
			theSound[i] = (short) (i % 30000 - 15000);
		}
		// a marker that stays non-zero for a while is still one marker; the last chunk is cut short.
		Arrays.fill(theMarkers, 5000, 5100, (short) 1000);
		// A negative marker counts too, and its chunk comes first in the output even though it is
		// set after the run at 5000.
		theMarkers[1000] = -1;
		theMarkers[43000] = 1;
		File theOut = new File(Sounds.DIRECTORY, "chunks.wav");
		AudioUtilities.delimitMonoAudio(
			Sounds.write("sound.wav", theSound, AudioUtilities.CD_SAMPLE_RATE),
			theOut,
			Sounds.write("markers.wav", theMarkers, AudioUtilities.CD_SAMPLE_RATE),
			0.05f,
			null);

		// 0.05 s at 44100 Hz is 2205 samples; the marker at 43000 has only 1100 of the 44100
		// samples left.
		short[] theExpected = new short[2205 + 2205 + 1100];
		System.arraycopy(theSound, 1000, theExpected, 0, 2205);
		System.arraycopy(theSound, 5000, theExpected, 2205, 2205);
		System.arraycopy(theSound, 43000, theExpected, 4410, 1100);
		assertArrayEquals(theExpected, Sounds.read(theOut));
		assertEquals(0, AudioUtilities.tempFilesToDelete().length);
	}

	@Test
	public void failedJobsAreLoggedAndCleanedUp() throws Exception {
		List<String> theLog = Sounds.captureLog();
		File theIn = Sounds.write("tone.wav", Sounds.sine(440, 0.2f), AudioUtilities.CD_SAMPLE_RATE);
		File theOut = new File(Sounds.DIRECTORY, "failed.wav");
		// Removed first, so that the exists check below shows the failed jobs wrote no output.
		theOut.delete();
		// another job's temp file, such as a running recording, is left alone.
		File theRecording = AudioUtilities.newTempAudioFile();
		// The file is created here, because naming a temp file does not create it.
		theRecording.createNewFile();
		// Each failing job logs its exception instead of throwing it, so the next call still runs.
		AudioUtilities.timeStretch(new File(Sounds.DIRECTORY, "missing.wav"), theOut, 2f, 4096, null, null);
		// The .mp3 name is rejected by Audio.saveAs.
		AudioUtilities.timeStretchPitchShift(theIn, new File(Sounds.DIRECTORY, "failed.mp3"), 1f, 2f, 4096, null, null);
		AudioUtilities.delimitMonoAudio(
			theIn, theOut, Sounds.write("markers22.wav", new short[4410], 22050), 0.1f, null);

		String theLogged = theLog.toString();
		assertTrue(theLogged, theLogged.contains("FileNotFoundException"));
		assertTrue(theLogged, theLogged.contains("AudioException: unsupported extension: .mp3"));
		assertTrue(theLogged, theLogged.contains("AudioException: clips are not compatable."));
		assertTrue(theLogged, theLogged.contains("\tat ch.belsalor.AudioUtilities.delimitMonoAudio"));
		assertFalse(theOut.exists());
		assertFalse(new File(Sounds.DIRECTORY, "failed.mp3").exists());
		// The cleanup after the failures leaves only the other job's file.
		assertArrayEquals(new File[] {theRecording}, AudioUtilities.tempFilesToDelete());
		theRecording.delete();
	}

	@Test
	public void progressGoesToTheClientOrToTheLog() throws Exception {
		final List<Integer> theParts = new ArrayList<Integer>();
		final List<Integer> thePercents = new ArrayList<Integer>();
		AudioProgressClient theClient = new AudioProgressClient() {
			public void setReportedObjectString(String reportedObjectString) {
			}

			public void setPartOfWhole(int partOfWhole) {
				theParts.add(partOfWhole);
			}

			public void setNumberOfChannels(int numberOfChannels) {
			}

			public void bumpNextLeg() {
			}

			public void monitorProgress(int percent) {
				thePercents.add(percent);
			}
		};
		File theIn = Sounds.write("tone.wav", Sounds.sine(440, 0.5f), AudioUtilities.CD_SAMPLE_RATE);
		File theOut = new File(Sounds.DIRECTORY, "progress.wav");
		AudioUtilities.timeStretch(theIn, theOut, 1.5f, 4096, null, theClient);
		// Four steps whose parts add up to 100, and the last percent reported is 100.
		assertEquals(Arrays.asList(10, 40, 40, 10), theParts);
		assertEquals(100, (int) thePercents.get(thePercents.size() - 1));

		List<String> theLog = Sounds.captureLog();
		AudioUtilities.timeStretch(theIn, theOut, 1.5f, 4096, null, null);
		List<String> theLines = new ArrayList<String>();
		// Only the progress lines end with a percent sign.
		for (String theLine : theLog) {
			if (theLine.endsWith("%")) {
				theLines.add(theLine);
			}
		}
		// With no client, the text client logs these: the first 10 crosses no multiple of 20,
		// pitch shift covers 10 to 50 and logs 20 and 40, resample covers 50 to 90 and logs 60 and
		// 80, and the last 10 of writing reaches 100.
		assertEquals(Arrays.asList(
			AOPitchShift.class + ": 20%",
			AOPitchShift.class + ": 40%",
			"class ch.belsalor.operation.AOResample: 60%",
			"class ch.belsalor.operation.AOResample: 80%",
			"class javax.sound.sampled.AudioSystem: 100%"), theLines);
	}
}
