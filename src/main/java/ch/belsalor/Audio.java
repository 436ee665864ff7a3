/*
 * Writes layer 0 of an AClip to a file as 16 bit signed big endian PCM, and picks the file type
 * from the name's extension. saveAs wraps the channels in an InputStream that turns their float
 * samples into interleaved bytes only as AudioSystem.write pulls them, so the bytes are made on
 * demand rather than built up front.
 */
package ch.belsalor;

import ch.belsalor.clip.AClip;
import ch.belsalor.clip.ALayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 The audio of a clip, saved to a file.
 */
public class Audio {

	private AClip gClip;

	public Audio(AClip clip) {
		gClip = clip;
	}

	/**
	 write the current samples of the clip's layer 0 as 16 bit signed PCM, in the file type that the
	 file's extension names: .wav or .wave WAVE, .aif or .aiff AIFF, .au AU.
	 */
	public void saveAs(File file) throws IOException, AudioException {
		String theName = file.getName();
		// The extension runs from the last dot on and is shortened, so .wave and .aiff arrive here
		// as .wav and .aif; a name with no dot passes the whole name, since Math.max turns -1 into
		// 0.
		String theExtension = AudioUtilities.getShortExtension(theName.substring(Math.max(0, theName.lastIndexOf('.'))));
		AudioFileFormat.Type theType;
		if (theExtension.equals(".wav")) {
			theType = AudioFileFormat.Type.WAVE;
		} else if (theExtension.equals(".aif")) {
			theType = AudioFileFormat.Type.AIFF;
		} else if (theExtension.equals(".au")) {
			theType = AudioFileFormat.Type.AU;
		} else {
			throw new AudioException("unsupported extension: " + theExtension);
		}
		final ALayer theLayer = gClip.getLayer(0);
		final int theChannels = theLayer.getNumberOfChannels();
		// Every channel is taken to be as long as channel 0.
		final int theFrames = theLayer.getChannel(0).getLength();
		// the samples as big endian bytes, frame by frame, read from the channels as they are needed.
		InputStream theBytes = new InputStream() {
			private int gByte;

			public int read() {
				if (gByte >= theFrames * theChannels * 2) {
					return -1;
				}
				// Byte index gByte belongs to sample gByte / 2, interleaved by channel: with 2
				// channels, byte 5 is sample 2, which is channel 0 of frame 1.
				float theSample = theLayer.getChannel(gByte / 2 % theChannels).getSamples().get(gByte / 2 / theChannels);
				int theValue = Math.round(Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, theSample)));
				// Even bytes give the high byte, to match the big endian format below; a sample of
				// -2 (0xfffe) is read as 0xff, then 0xfe.
				return (gByte++ % 2 == 0 ? theValue >> AudioUtilities.BITS_IN_BYTE : theValue) & 0xff;
			}
		};
		AudioFormat theFormat =
			new AudioFormat(gClip.getSampleRate(), AudioUtilities.CD_SAMPLE_SIZE_BITS, theChannels, true, true);
		AudioSystem.write(new AudioInputStream(theBytes, theFormat, theFrames), theType, file);
	}
}
