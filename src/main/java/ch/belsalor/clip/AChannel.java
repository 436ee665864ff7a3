/*
 * Holds one channel's float samples in a memory-mapped temp file, so long clips need not live on
 * the heap. Operations build a new AChannel and hand it over with setSamples, which deletes the
 * old file.
 */
package ch.belsalor.clip;

import ch.belsalor.AudioUtilities;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;

/**
 A channel of samples, kept on disk in a temp audio file mapped with java.nio.
 */
public class AChannel {

	private File gFile;

	private FloatBuffer gSamples;

	/**
	 a channel of the given number of samples, all zero, in a new temp file.
	 */
	public AChannel(int length) throws IOException {
		gFile = AudioUtilities.newTempAudioFile();
		RandomAccessFile theFile = new RandomAccessFile(gFile, "rw");
		try {
			// The size is worked out as a long, since 4 * length overflows int from 536870912
			// samples on; the mapping stays usable after the file is closed.
			gSamples = theFile.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, (long) Float.BYTES * length).asFloatBuffer();
		} finally {
			theFile.close();
		}
	}

	/** @return the samples, read and written by index */
	public FloatBuffer getSamples() {
		return gSamples;
	}

	public int getLength() {
		return gSamples.capacity();
	}

	/**
	 take over the samples and the temp file of another channel, deleting this channel's own.
	 */
	public void setSamples(AChannel channel) {
		// The other channel must not be cleaned up afterwards, since it still names the file this
		// channel now owns.
		cleanup();
		gFile = channel.gFile;
		gSamples = channel.gSamples;
	}

	/**
	 release the mapping and delete the temp file; a second call does nothing.
	 */
	public void cleanup() {
		gSamples = null;
		if (gFile != null) {
			gFile.delete();
			gFile = null;
		}
	}
}
