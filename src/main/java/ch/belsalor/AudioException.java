/*
 * Checked, so callers of saveAs must declare or catch it; it carries only a message.
 */
package ch.belsalor;

/**
 A failure of an audio job.
 */
public class AudioException extends Exception {

	public AudioException(String message) {
		super(message);
	}
}
