/*
 * Writes a new channel of the same length sample by sample, through cubic interpolation, and swaps
 * it in with setSamples; only the single-channel operate is overridden.
 */
package ch.belsalor.operation;

import ch.belsalor.AudioProgressClient;
import ch.belsalor.clip.AChannel;
import ch.belsalor.clip.AChannelSelection;

import java.io.IOException;
import java.nio.FloatBuffer;

/**
 Multiplies the pitch of a channel by the shift factor and keeps its length. The channel is cut
 into buffers; each output buffer reads the input at shiftFactor input samples per output sample
 from its own start, and over its first transitionFactor * bufferLength samples crossfades from
 the continuation of the buffer before it.
 */
public class AOPitchShift extends AOperation {

	/** the order of the interpolation, cubic */
	private static final int ORDER = 3;

	private float gShiftFactor;

	private int gBufferLength;

	private float gTransitionFactor;

	public AOPitchShift(float shiftFactor, int bufferLength, float transitionFactor, AudioProgressClient audioProgressClient) {
		super(audioProgressClient);
		gShiftFactor = shiftFactor;
		gBufferLength = bufferLength;
		gTransitionFactor = transitionFactor;
	}

	public void operate(AChannelSelection channelSelection) throws IOException {
		gAudioProgressClient.bumpNextLeg();
		AChannel theChannel = channelSelection.getChannel();
		FloatBuffer theIn = theChannel.getSamples();
		AChannel theResult = new AChannel(theIn.capacity());
		FloatBuffer theOut = theResult.getSamples();
		// Truncated: 0.2 of 4096 gives 819, and 0 turns the crossfade off, which also keeps the
		// division below from dividing by zero.
		int theTransition = (int) (gTransitionFactor * gBufferLength);
		for (int i = 0; i < theOut.capacity(); i++) {
			int theStart = i - i % gBufferLength;
			int theOffset = i - theStart;
			// With buffer 4096 and shift 1.5, output 4100 has start 4096 and offset 4, so it reads
			// input 4102; reads past the end give silence.
			float theSample = interpolate(theIn, theStart + (double) theOffset * gShiftFactor, ORDER);
			if (theStart > 0 && theOffset < theTransition) {
				float theFade = (float) theOffset / theTransition;
				float thePrevious =
					interpolate(theIn, theStart - gBufferLength + (double) (gBufferLength + theOffset) * gShiftFactor, ORDER);
				theSample = theFade * theSample + (1 - theFade) * thePrevious;
			}
			theOut.put(i, theSample);
			monitorProgress(gAudioProgressClient, i, theOut.capacity());
		}
		theChannel.setSamples(theResult);
	}
}
