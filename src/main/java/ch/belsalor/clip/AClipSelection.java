/*
 * Collects layer selections in the order they are added, and runs a two-channel operation on
 * channel 0 of the first two.
 */
package ch.belsalor.clip;

import ch.belsalor.operation.AOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 A selection of layers, held by a clip.
 */
public class AClipSelection {

	private List<ALayerSelection> gLayerSelections = new ArrayList<ALayerSelection>();

	/** a selection held by the given clip */
	public AClipSelection(AClip clip) {
	}

	public void addLayerSelection(ALayerSelection layerSelection) {
		gLayerSelections.add(layerSelection);
	}

	/**
	 run the operation on channel 0 of the first layer selection together with channel 0 of the second.
	 */
	public void operateLayer0WithLayer1(AOperation operation) throws IOException {
		// Needs at least two layer selections; for AOMonoDelimit the first holds the sound that is
		// changed and the second the markers.
		operation.operate(
			gLayerSelections.get(0).getChannelSelection(0),
			gLayerSelections.get(1).getChannelSelection(0));
	}
}
