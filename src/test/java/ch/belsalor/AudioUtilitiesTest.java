/*
 * Checks the AudioUtilities helpers one by one, swapping System.err or the external logger to
 * capture output and restoring both after each test.
 */
package ch.belsalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;

import org.junit.After;
import org.junit.Test;

/**
 The helpers: start, formats, temp files, extensions, logging, arithmetic and thread control.
 */
public class AudioUtilitiesTest {

	/**
	 * Kept so that tearDown can put System.err back.
	 */
	private final PrintStream gErr = System.err;

	@After
	public void tearDown() {
		AudioUtilities.setExternalLogger(null);
		System.setErr(gErr);
	}

	private ByteArrayOutputStream captureErr() {
		ByteArrayOutputStream theErr = new ByteArrayOutputStream();
		// Autoflush, so the text is already in the buffer when it is read.
		System.setErr(new PrintStream(theErr, true));
		return theErr;
	}

	@Test
	public void mainPrintsVersionAndCopyright() {
		ByteArrayOutputStream theErr = captureErr();
		AudioUtilities.main(new String[0]);
		// main writes a version line, then a banner, to System.err.
		assertTrue(theErr.toString().startsWith("Version 1.0.4\n****"));
		assertTrue(theErr.toString().contains("GNU General Public License"));
	}

	@Test
	public void supportedAudioListsTheWrittenTypes() {
		assertTrue(AudioUtilities.getSupportedAudioSet().containsAll(Arrays.asList("aiff", "au", "wave")));
		// getSupportedAudio is the set joined with commas and ended by a period.
		assertEquals(String.join(", ", AudioUtilities.getSupportedAudioSet()) + ".", AudioUtilities.getSupportedAudio());
	}

	@Test
	public void tempAudioFilesAreNamedListedAndDeleted() throws Exception {
		File theFirst = AudioUtilities.newTempAudioFile();
		File theSecond = AudioUtilities.newTempAudioFile();
		assertNotEquals(theFirst, theSecond);
		assertEquals(Sounds.DIRECTORY, theFirst.getParentFile());
		assertTrue(theFirst.getName().startsWith("AudioTemp."));
		// Both calls return true, so naming a temp file does not create it.
		assertTrue(theFirst.createNewFile() && theSecond.createNewFile());
		// Counts only temp files that exist, so it assumes no other test left any behind.
		assertEquals(2, AudioUtilities.tempFilesToDelete().length);
		AudioUtilities.cleanAnyTempFiles();
		assertFalse(theFirst.exists() || theSecond.exists());
	}

	@Test
	public void extensionsMapToShortAndLongForms() {
		String[][] theForms = {
			{".wave", ".wav", ".wave"}, {".wav", ".wav", ".wave"}, {".aif", ".aif", ".aiff"}, {".aiff", ".aif", ".aiff"},
			{".aifc", ".aic", ".aifc"}, {".afc", ".aic", ".aifc"}, {".WAV", ".WAV", ".WAV"}, {".mp3", ".mp3", ".mp3"}};
		for (String[] theForm : theForms) {
			// Short and long forms of an extension; matching is case sensitive, and unknown
			// extensions come back unchanged.
			assertEquals(theForm[1], AudioUtilities.getShortExtension(theForm[0]));
			assertEquals(theForm[2], AudioUtilities.getLongExtension(theForm[0]));
		}
	}

	@Test
	public void loggingGoesToTheClientOrToSystemErr() {
		List<String> theLog = Sounds.captureLog();
		AudioUtilities.logStackTrace(new IllegalStateException("broken"));
		// The whole stack trace arrives as one message, its at lines included.
		assertTrue(theLog.get(0).startsWith("java.lang.IllegalStateException: broken"));
		assertTrue(theLog.get(0).contains("\tat ch.belsalor.AudioUtilitiesTest.loggingGoesToTheClientOrToSystemErr"));

		AudioUtilities.setExternalLogger(null);
		ByteArrayOutputStream theErr = captureErr();
		AudioUtilities.logger("to err");
		// Without an external logger, each message goes to System.err with a line separator, and
		// the captured list gets nothing more.
		assertEquals("to err" + System.lineSeparator(), theErr.toString());
		assertEquals(1, theLog.size());
	}

	@Test
	public void cdMonoFormatAndItsArithmetic() {
		AudioFormat theFormat = AudioUtilities.getCDMonoAudioFormat();
		// CD mono is 44100 Hz, 16 bit, 1 channel, signed and little endian, at 2 bytes a frame.
		assertTrue(theFormat.matches(new AudioFormat(44100, 16, 1, true, false)));
		assertEquals(2, theFormat.getFrameSize());
		// 88200 bytes at 2 bytes a frame are 44100 frames, which is one second.
		assertEquals(1f, AudioUtilities.playTime(new byte[88200], theFormat), 0);
		// Half a second is 44100 bytes and 22050 frames, and both helpers return one more than
		// that.
		assertEquals(44101, AudioUtilities.bytesRequired(0.5f, theFormat));
		assertEquals(22051, AudioUtilities.framesRequired(0.5f, theFormat));
		// trimPostroll drops the given number of bytes from the end.
		assertArrayEquals(new byte[] {1, 2}, AudioUtilities.trimPostroll(new byte[] {1, 2, 3}, 1));
		assertArrayEquals(new byte[0], AudioUtilities.trimPostroll(new byte[] {1, 2, 3}, 3));
	}

	@Test
	public void memoryGarbageCollectionAndSleep() throws Exception {
		assertTrue(AudioUtilities.getMemoryEnvironment("now").matches("now:\nfreeMemory: \\d+\ntotalMemory: \\d+\nmaxMemory: \\d+\n"));
		long theStart = System.nanoTime();
		AudioUtilities.forceGarbageCollect();
		// Forcing a collection takes at least half a second.
		assertTrue(System.nanoTime() - theStart >= 500000000L);

		List<String> theLog = Sounds.captureLog();
		theStart = System.nanoTime();
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// Called on the event dispatch thread, safeSleep logs a warning and returns well
				// before 5 seconds.
				AudioUtilities.safeSleep(5000);
			}
		});
		assertTrue(System.nanoTime() - theStart < 5000000000L);
		assertTrue(theLog.contains("Don't call this on the Event Dispatch Thread"));
	}
}
