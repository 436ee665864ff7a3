/*
 * Loads an audio file into layer 0 as one mapped AChannel per channel, and gives access to its
 * layers, its sample rate and an Audio for saving. Reading converts the file to 16 bit big endian
 * PCM, reads each frame's shorts in order and spreads them over the channels, reporting progress
 * for each frame.
 */
package ch.belsalor.clip;

import ch.belsalor.Audio;
import ch.belsalor.AudioProgressClient;
import ch.belsalor.AudioUtilities;
import ch.belsalor.operation.AOperation;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 A clip of audio: layer 0 holds one channel per audio channel.
 */
public class AClip {

	private ALayer[] gLayers;

	private float gSampleRate;

	/** an empty clip, that only holds a selection */
	public AClip() {
	}

	/**
	 read an audio file that Java Sound reads into layer 0, reporting the progress.
	 */
	public AClip(File file, AudioProgressClient audioProgressClient) throws IOException, UnsupportedAudioFileException {
		AudioInputStream theStream = AudioSystem.getAudioInputStream(file);
		// Empty until the channels exist, so the catch below has an array to walk even when
		// reading fails early.
		AChannel[] theChannels = new AChannel[0];
		try {
			gSampleRate = theStream.getFormat().getSampleRate();
			int theNumberOfChannels = theStream.getFormat().getChannels();
			audioProgressClient.setNumberOfChannels(theNumberOfChannels);
			// Java Sound converts the source to signed 16 bit big endian, the byte order that
			// DataInputStream.readShort reads; the sample rate and the channel count stay those of
			// the file.
			DataInputStream theData = new DataInputStream(new BufferedInputStream(AudioSystem.getAudioInputStream(
				new AudioFormat(gSampleRate, AudioUtilities.CD_SAMPLE_SIZE_BITS, theNumberOfChannels, true, true),
				theStream)));
			int theLength = (int) theStream.getFrameLength();
			theChannels = new AChannel[theNumberOfChannels];
			for (int c = 0; c < theNumberOfChannels; c++) {
				theChannels[c] = new AChannel(theLength);
			}
			for (int i = 0; i < theLength; i++) {
				for (int c = 0; c < theNumberOfChannels; c++) {
					// Each short is stored as its float value, so samples keep the range -32768 to
					// 32767 that Audio.saveAs clamps to.
					theChannels[c].getSamples().put(i, theData.readShort());
				}
				AOperation.monitorProgress(audioProgressClient, i, theLength);
			}
			// The reports made per frame stop below 100: for 44100 frames the last one is at frame
			// 43659, which is 99%.
			audioProgressClient.monitorProgress(AudioUtilities.ONE_HUNDRED);
			gLayers = new ALayer[] {new ALayer(theChannels)};
		} catch (IOException anException) {
			// a file that ends early leaves no temp files behind
			for (AChannel theChannel : theChannels) {
				// Channels not yet created are still null.
				if (theChannel != null) theChannel.cleanup();
			}
			throw anException;
		} finally {
			theStream.close();
		}
	}

	/** @return the audio of this clip, to save it */
	public Audio getAudio() {
		return new Audio(this);
	}

	public ALayer getLayer(int index) {
		return gLayers[index];
	}

	public float getSampleRate() {
		return gSampleRate;
	}

	/**
	 @return true when both clips have the same sample rate and the same number of channels.
	 */
	public boolean compatable(AClip clip) {
		// The sample rates must be exactly equal floats, and both clips need a layer 0.
		return gSampleRate == clip.gSampleRate && getLayer(0).getNumberOfChannels() == clip.getLayer(0).getNumberOfChannels();
	}
}
