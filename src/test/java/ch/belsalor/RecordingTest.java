/*
 * Records CD mono audio through AudioUtilities and checks the result: a temp WAVE file recorded
 * until stopped, an AIFF byte stream of a set length, and a stream whose writes fail. The first
 * test points the standin.microphone property at a tone file. Recorders run on their own threads,
 * so each test joins them before it checks anything.
 */
package ch.belsalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.belsalor.capture.CDMonoAudioRecorder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/**
 Recording CD mono audio through the stand-in microphone.
 */
public class RecordingTest {

	/** wait until every recorder has finished writing */
	private static void joinRecorders() throws InterruptedException {
		// Recorders are threads, so the live ones are found among all threads and each is given up
		// to 10 seconds.
		for (Thread theThread : Thread.getAllStackTraces().keySet()) {
			if (theThread instanceof CDMonoAudioRecorder) {
				theThread.join(10000);
			}
		}
	}

	@Test
	public void recordToATempFileUntilStopped() throws Exception {
		short[] theTone = Sounds.sine(440, 3);
		// A 3 second tone, longer than the recording, is fed in through this property.
		System.setProperty("standin.microphone", Sounds.write("microphone.wav", theTone, AudioUtilities.CD_SAMPLE_RATE).getPath());
		AudioUtilities.recordCdMonoAudioStart();
		long theStart = System.nanoTime();
		Thread.sleep(1000);
		AudioUtilities.recordCdMonoAudioStop();
		double theSeconds = (System.nanoTime() - theStart) / 1e9;
		// Stopping only signals the recorder; the file is complete once the recorder thread ends.
		joinRecorders();

		File[] theFiles = AudioUtilities.tempFilesToDelete();
		assertEquals(1, theFiles.length);
		AudioFileFormat theFormat = AudioSystem.getAudioFileFormat(theFiles[0]);
		assertEquals(AudioFileFormat.Type.WAVE, theFormat.getType());
		assertTrue(theFormat.getFormat().matches(AudioUtilities.getCDMonoAudioFormat()));
		short[] theSamples = Sounds.read(theFiles[0]);
		// The length must match the elapsed time to within 0.2 s, which is 8820 samples.
		assertEquals(theSeconds * AudioUtilities.CD_SAMPLE_RATE, theSamples.length, 0.2 * AudioUtilities.CD_SAMPLE_RATE);
		// The first 30000 samples must be the tone itself.
		assertArrayEquals(Arrays.copyOf(theTone, 30000), Arrays.copyOf(theSamples, 30000));
		// Removes the recording so that later tests count no temp file from it.
		AudioUtilities.cleanAnyTempFiles();
	}

	@Test
	public void recordAiffToAStreamOfASetLength() throws Exception {
		System.clearProperty("standin.microphone");
		ByteArrayOutputStream theBytes = new ByteArrayOutputStream();
		// 22050 frames are half a second; for this call the test expects AIFF, 16 bit and big
		// endian.
		AudioUtilities.recordCdMonoAudioStart(theBytes, 22050, false);
		joinRecorders();

		AudioFileFormat theFormat = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(theBytes.toByteArray()));
		assertEquals(AudioFileFormat.Type.AIFF, theFormat.getType());
		assertEquals(22050, theFormat.getFrameLength());
		assertTrue(theFormat.getFormat().matches(new AudioFormat(44100, 16, 1, true, true)));
	}

	@Test
	public void aFailedWriteIsLogged() throws Exception {
		List<String> theLog = Sounds.captureLog();
		AudioUtilities.recordCdMonoAudioStart(new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		}, 22050, true);
		joinRecorders();
		// Reset only after the join, since the recorder thread logs on its own time.
		AudioUtilities.setExternalLogger(null);
		assertTrue(theLog.toString(), theLog.toString().contains("java.io.IOException: disk full"));
	}
}
