/*
 * Holds a clip's channels in the array it is given, which is kept as it is rather than copied, and
 * builds selections over them.
 */
package ch.belsalor.clip;

/**
 A layer of a clip: one channel per audio channel.
 */
public class ALayer {

	private AChannel[] gChannels;

	public ALayer(AChannel[] channels) {
		gChannels = channels;
	}

	public int getNumberOfChannels() {
		return gChannels.length;
	}

	public AChannel getChannel(int index) {
		return gChannels[index];
	}

	/** @return a selection of every whole channel of this layer */
	public ALayerSelection createLayerSelection() {
		return new ALayerSelection(this);
	}
}
