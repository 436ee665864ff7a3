/*
 * Wraps one AChannel so that operations receive the channel through a selection.
 */
package ch.belsalor.clip;

/**
 A selection of a whole channel.
 */
public class AChannelSelection {

	private AChannel gChannel;

	public AChannelSelection(AChannel channel) {
		gChannel = channel;
	}

	public AChannel getChannel() {
		return gChannel;
	}
}
