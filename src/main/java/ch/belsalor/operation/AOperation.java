/*
 * Gives the operations a progress client, empty operate methods to override, throttled progress
 * reports and Lagrange interpolation over a FloatBuffer.
 */
package ch.belsalor.operation;

import ch.belsalor.AudioProgressClient;
import ch.belsalor.AudioUtilities;
import ch.belsalor.clip.AChannelSelection;

import java.io.IOException;
import java.nio.FloatBuffer;

/**
 The base of the operations on channels, reporting to a progress client.
 */
public abstract class AOperation {

	protected AudioProgressClient gAudioProgressClient;

	public AOperation(AudioProgressClient audioProgressClient) {
		gAudioProgressClient = audioProgressClient;
	}

	/** work on one channel selection */
	public void operate(AChannelSelection channelSelection) throws IOException {
	}

	/** work on one channel selection together with a second */
	public void operate(AChannelSelection channelSelection1, AChannelSelection channelSelection2) throws IOException {
	}

	/**
	 report to the client the percent done of the current leg, once each percent.
	 */
	public static void monitorProgress(AudioProgressClient audioProgressClient, int index, int length) {
		// Reports every length / 100 indices, and at least every index, so short lengths never
		// take a modulo by zero; a length of 50 reports 50% at index 25.
		if (index % Math.max(1, length / AudioUtilities.ONE_HUNDRED) == 0) {
			// The long multiply keeps 100 * index from overflowing int past index 21474836.
			audioProgressClient.monitorProgress((int) (AudioUtilities.ONE_HUNDRED * (long) index / length));
		}
	}

	/**
	 @return the sample at a position between samples, by Lagrange interpolation over order + 1
	 neighbouring samples; there is silence outside the samples.
	 */
	protected static float interpolate(FloatBuffer samples, double position, int order) {
		// Centres the points around the position: order 3 at 10.25 uses samples 9 to 12, and order
		// 1 uses 10 and 11, which is linear.
		int theFirst = (int) Math.floor(position) - (order - 1) / 2;
		double theSum = 0;
		for (int i = theFirst; i <= theFirst + order; i++) {
			if (i >= 0 && i < samples.capacity()) {
				double theWeight = 1;
				for (int j = theFirst; j <= theFirst + order; j++) {
					if (j != i) {
						theWeight *= (position - j) / (i - j);
					}
				}
				// At a whole position the weight is 1 for that sample and 0 for the others, so the
				// sample comes back unchanged; points outside the buffer are skipped, as zeros.
				theSum += theWeight * samples.get(i);
			}
		}
		return (float) theSum;
	}
}
