/*
 * Builds a shorter or longer channel by reading the input at i * factor for each output i,
 * interpolated at the chosen order, and then swaps it in.
 */
package ch.belsalor.operation;

import ch.belsalor.AudioProgressClient;
import ch.belsalor.clip.AChannel;
import ch.belsalor.clip.AChannelSelection;

import java.io.IOException;
import java.nio.FloatBuffer;

/**
 Resamples a channel, reading factor input samples per output sample: the length becomes
 length / factor and the pitch is multiplied by factor.
 */
public class AOResample extends AOperation {

	private float gFactor;

	/** the order of the interpolation; 3 is cubic */
	private int gOrder;

	public AOResample(float factor, int order, AudioProgressClient audioProgressClient) {
		super(audioProgressClient);
		gFactor = factor;
		gOrder = order;
	}

	public void operate(AChannelSelection channelSelection) throws IOException {
		gAudioProgressClient.bumpNextLeg();
		AChannel theChannel = channelSelection.getChannel();
		FloatBuffer theIn = theChannel.getSamples();
		// Truncated: 44100 samples give 88200 at factor 0.5 and 29400 at factor 1.5.
		AChannel theResult = new AChannel((int) (theIn.capacity() / gFactor));
		FloatBuffer theOut = theResult.getSamples();
		for (int i = 0; i < theOut.capacity(); i++) {
			// Near the end, neighbours past the last sample count as silence.
			theOut.put(i, interpolate(theIn, (double) i * gFactor, gOrder));
			monitorProgress(gAudioProgressClient, i, theOut.capacity());
		}
		theChannel.setSamples(theResult);
	}
}
