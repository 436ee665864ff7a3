/*
 * Helpers shared by the tests: a logger that captures messages, writing and reading 16 bit mono
 * files, sine tones and a frequency estimate. Files go to the user home, which is where the tests
 * expect AudioUtilities to put its temp files too.
 */
package ch.belsalor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 Test sounds, written and read with Java Sound as 16 bit mono.
 */
class Sounds {

	static final File DIRECTORY = new File(System.getProperty("user.home"));

	/** @return the messages logged from now on, through an external logger */
	static List<String> captureLog() {
		// The list is returned live and fills as messages are logged; registering it replaces any
		// earlier external logger.
		final List<String> theLog = new ArrayList<String>();
		AudioUtilities.setExternalLogger(new AudioLogger() {
			public void logger(String string) {
				theLog.add(string);
			}
		});
		return theLog;
	}

	/** @return a mono WAVE file of the samples, at the sample rate */
	static File write(String name, short[] samples, float sampleRate) throws IOException {
		// Little endian, to match the format declared with bigEndian false below.
		ByteBuffer theBytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		theBytes.asShortBuffer().put(samples);
		File theFile = new File(DIRECTORY, name);
		AudioFormat theFormat = new AudioFormat(sampleRate, 16, 1, true, false);
		// The length is given in frames, one per sample for mono.
		AudioSystem.write(
			new AudioInputStream(new ByteArrayInputStream(theBytes.array()), theFormat, samples.length),
			AudioFileFormat.Type.WAVE,
			theFile);
		return theFile;
	}

	/** @return a CD mono sine tone */
	static short[] sine(float frequency, float seconds) {
		short[] theSamples = new short[(int) (seconds * AudioUtilities.CD_SAMPLE_RATE)];
		for (int i = 0; i < theSamples.length; i++) {
			// An amplitude of 10000 stays well inside the short range.
			theSamples[i] = (short) (10000 * Math.sin(2 * Math.PI * frequency * i / AudioUtilities.CD_SAMPLE_RATE));
		}
		return theSamples;
	}

	/** @return the samples of a mono 16 bit file of any type */
	static short[] read(File file) throws IOException, UnsupportedAudioFileException {
		AudioInputStream theIn = AudioSystem.getAudioInputStream(file);
		AudioFormat theFormat = theIn.getFormat();
		// Converted to signed 16 bit little endian mono at the file's own rate, so AIFF, AU and
		// WAVE outputs are all read the same way.
		theIn = AudioSystem.getAudioInputStream(new AudioFormat(theFormat.getSampleRate(), 16, 1, true, false), theIn);
		byte[] theBytes = new byte[(int) theIn.getFrameLength() * 2];
		// readFully fails if fewer bytes arrive than the frame length promises.
		new java.io.DataInputStream(theIn).readFully(theBytes);
		short[] theSamples = new short[theBytes.length / 2];
		ByteBuffer.wrap(theBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(theSamples);
		return theSamples;
	}

	/** @return the frequency of a CD mono tone, from its zero crossings over its first three quarters */
	static double frequency(short[] samples) {
		int theEnd = samples.length * 3 / 4;
		int theCrossings = 0;
		for (int i = 1; i < theEnd; i++) {
			if ((samples[i - 1] < 0) != (samples[i] < 0)) {
				theCrossings++;
			}
		}
		// A cycle has two crossings: a 440 Hz tone over 33075 samples crosses about 660 times,
		// which gives 330 / 33075 * 44100 = 440.
		return theCrossings / 2.0 * AudioUtilities.CD_SAMPLE_RATE / theEnd;
	}
}
