/*
 * Records audio from a line opened in CD mono format and writes it as WAVE or AIFF, to a file or
 * an output stream, on its own thread. The constructors open the line and wrap it in a stream;
 * start begins capture and the thread, run blocks writing until stopRecording ends the line.
 */
package ch.belsalor.capture;

import ch.belsalor.AudioUtilities;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class CDMonoAudioRecorder extends Thread {

	private TargetDataLine gTargetDataLine;

	private AudioFileFormat.Type gTargetType;

	private AudioInputStream gAudioInputStream;

	private File gFile;

	private OutputStream gOutputStream;

	public CDMonoAudioRecorder(File file) throws LineUnavailableException {
		// File output always uses WAVE and keeps the length the stream took from the line.
		setupRecorder(null, true);
		gFile = file;
	}

	/**
	 * The frame count is preset because a stream cannot be rewound to fix a header.
	 */
	public CDMonoAudioRecorder(OutputStream outputStream, long framesLength, boolean useWave) throws LineUnavailableException{
		setupRecorder(framesLength, useWave);
		gOutputStream = outputStream;
	}

	private void setupRecorder(Long framesLength, boolean useWave) throws LineUnavailableException {

		AudioFormat audioFormat = AudioUtilities.getCDMonoAudioFormat();
		DataLine.Info info = new DataLine.Info(
				TargetDataLine.class, audioFormat);
		TargetDataLine targetDataLine = (TargetDataLine)
				AudioSystem.getLine(info);
		targetDataLine.open(audioFormat);
		if (useWave){
			gTargetType = AudioFileFormat.Type.WAVE;
		} else{
			gTargetType = AudioFileFormat.Type.AIFF;
		}
		gTargetDataLine = targetDataLine;
		gAudioInputStream = new AudioInputStreamPredeterminedSize(targetDataLine);
		if (framesLength != null){
			((AudioInputStreamPredeterminedSize) gAudioInputStream)
					.setFramesLength(framesLength);

		}
	}

	@Override
	public void start() {
		// The line starts before the thread, so data is flowing when run begins writing.
		gTargetDataLine.start();
		super.start();
	}


	/**
	 * Stopping and closing the line ends the stream, which lets the write in run return.
	 */
	public void stopRecording(){
		gTargetDataLine.stop();
		gTargetDataLine.close();
	}

	@Override
	public void run() {
		try {
			if (gFile == null)
				AudioSystem.write(gAudioInputStream, gTargetType,
						gOutputStream);
			else
				AudioSystem.write(gAudioInputStream, gTargetType, gFile);
		} catch (IOException e) {
			// Write failures are only logged, and the thread then ends.
			AudioUtilities.logStackTrace(e);
		}
	}


}
