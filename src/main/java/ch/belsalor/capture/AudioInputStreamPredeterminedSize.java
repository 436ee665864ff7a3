package ch.belsalor.capture;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.TargetDataLine;

/**
 * An <code>AudioInputStream</code> that reads its audio data from the specified
 * <code>TargetDataLine</code> and whose frame length can be set in advance.
 * 
 */
public class AudioInputStreamPredeterminedSize extends AudioInputStream {

	/**
	 * Constructs an <code>AudioInputStream</code> that has the same format and
	 * length as that specified by the <code>TargetDataLine</code>, and is
	 * associated with the <code>TargetDataLine</code> from which it reads.
	 * 
	 * @param targetDataLine
	 *            the target data line from which this stream obtains its data.
	 */
	AudioInputStreamPredeterminedSize(TargetDataLine targetDataLine) {
		super(targetDataLine);

	}

	/*
	 * @return the frame length, as possibly set by setFramesLength
	 */
	@Override
	public long getFrameLength() {
		return frameLength;
	}

	/**
	 * Overwrites the inherited frameLength, so getFrameLength reports this value instead of the
	 * unspecified length a stream read from a line starts with.
	 */
	public void setFramesLength(long framesLength) {
		frameLength = framesLength;
	}

}
