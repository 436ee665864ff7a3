/*
 * Wraps each channel of a layer in a selection and runs single-channel operations over them.
 */
package ch.belsalor.clip;

import ch.belsalor.operation.AOperation;

import java.io.IOException;

/**
 A selection of the channels of a layer.
 */
public class ALayerSelection {

	private AChannelSelection[] gChannelSelections;

	public ALayerSelection(ALayer layer) {
		gChannelSelections = new AChannelSelection[layer.getNumberOfChannels()];
		for (int i = 0; i < gChannelSelections.length; i++) {
			gChannelSelections[i] = new AChannelSelection(layer.getChannel(i));
		}
	}

	/** run the operation on each channel selection in turn */
	public void operateEachChannel(AOperation operation) throws IOException {
		for (int i = 0; i < gChannelSelections.length; i++) {
			// Operations replace the samples inside the same AChannel, so these selections go on
			// seeing the results; each call bumps one leg, channel 0 first.
			operation.operate(gChannelSelections[i]);
		}
	}

	public int getNumberOfChannelSelections() {
		return gChannelSelections.length;
	}

	public AChannelSelection getChannelSelection(int index) {
		return gChannelSelections[index];
	}
}
