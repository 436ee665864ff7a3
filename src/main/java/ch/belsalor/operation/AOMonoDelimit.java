/*
 * Builds a new sound channel out of chunks of the old one. A first pass over the marker channel
 * finds the rising edges from zero and sums the output length; a second pass copies each chunk in
 * marker order.
 */
package ch.belsalor.operation;

import ch.belsalor.AudioProgressClient;
import ch.belsalor.clip.AChannel;
import ch.belsalor.clip.AChannelSelection;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 Cuts a sound channel into chunks at the markers of a marker channel: a marker is each sample
 where the marker channel turns non-zero. The sound becomes, for each marker in order, the chunk
 of chunkTime seconds from that marker on, cut short at the end.
 */
public class AOMonoDelimit extends AOperation {

	private int gChunkLength;

	public AOMonoDelimit(float chunkTime, float sampleRate, AudioProgressClient audioProgressClient) {
		super(audioProgressClient);
		// Truncated: 0.05 s at 44100 Hz gives 2205 samples.
		gChunkLength = (int) (chunkTime * sampleRate);
	}

	/** the first selection holds the sound, the second the markers */
	public void operate(AChannelSelection channelSelection1, AChannelSelection channelSelection2) throws IOException {
		gAudioProgressClient.bumpNextLeg();
		AChannel theChannel = channelSelection1.getChannel();
		FloatBuffer theSound = theChannel.getSamples();
		FloatBuffer theMarkers = channelSelection2.getChannel().getSamples();
		List<Integer> theStarts = new ArrayList<Integer>();
		int theLength = 0;
		for (int i = 0; i < theMarkers.capacity(); i++) {
			// Any non-zero value, negative ones too, that follows a zero or sits at index 0 starts
			// a chunk, so a run of non-zeros counts once.
			if (theMarkers.get(i) != 0 && (i == 0 || theMarkers.get(i - 1) == 0)) {
				theStarts.add(i);
				// Clamped at 0 in case the marker channel is longer than the sound; a marker 1100
				// samples before the end adds 1100.
				theLength += Math.max(0, Math.min(gChunkLength, theSound.capacity() - i));
			}
			monitorProgress(gAudioProgressClient, i, theMarkers.capacity());
		}
		AChannel theResult = new AChannel(theLength);
		int theEnd = 0;
		for (int theStart : theStarts) {
			for (int j = theStart; j < Math.min(theStart + gChunkLength, theSound.capacity()); j++) {
				theResult.getSamples().put(theEnd++, theSound.get(j));
			}
		}
		// Progress is reported only over the first pass; with no markers the sound becomes empty.
		theChannel.setSamples(theResult);
	}
}
