package ch.belsalor;

import au.com.foundationstone.model.standalone.ModelConstants;
import au.com.foundationstone.model.utilites.ModelUtilities;

import ch.belsalor.capture.CDMonoAudioRecorder;
import ch.belsalor.clip.AClip;
import ch.belsalor.clip.AClipSelection;
import ch.belsalor.clip.ALayer;
import ch.belsalor.clip.ALayerSelection;
import ch.belsalor.operation.AOMonoDelimit;
import ch.belsalor.operation.AOPitchShift;
import ch.belsalor.operation.AOResample;
import ch.belsalor.operation.AOperation;

import java.awt.EventQueue;
import java.io.File;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;

/**
 Static helpers for time stretching, pitch shifting, delimiting and recording audio, and for temp file handling.
 */
public abstract class AudioUtilities {

	/**
	 A static reference to the operation that has the potential to take most time.
	 Currently the tracked operations are:
	 AOPitchShift
	 */
	private static AOperation gCurrentOperation = null;

	private synchronized static void setCurrentOperation(AOperation theOperation) {
		gCurrentOperation = theOperation;
	}

	/**
	 @return the long running operation currently tracked, or null if none has been set.
	 */
	public static AOperation getCurrentOperation() {
		// Only timeStretchPitchShift sets this, and nothing here clears it, so it keeps returning
		// the last pitch shift after that shift has finished.
		return gCurrentOperation;
	}

	/** used to mark temporary files */
	public static final String AUDIO_TEMP_PREFIX_STRING = "AudioTemp.";
	/** the default temp directory */
	public static final String AUDIO_TEMP_DIRECTORY  = ModelConstants.USER_HOME;
	/** total time to spread over the garbage collection steps, in milliseconds */
	private final static int TOTAL_GARBAGE_COLLECT_TIME = 500;
	/** number of steps the garbage collection time is divided into; also the loop bound */
	private final static int GARBAGE_COLLECTS = 5;

	/*
	shares of 100, used when reporting progress to an AudioProgressClient.
	*/
	public static final int ONE = 1;
	public static final int TEN = 10;
	public static final int TWENTY = 20;
	public static final int THIRTY = 30;
	public static final int THIRTY_NINE = 39;
	public static final int FORTY = 40;
	public static final int FIFTY = 50;
	public static final int SEVENTY = 70;
	public static final int NINETY_NINE = 99;
	public static final int ONE_HUNDRED = 100;

	/**
	 default transition factor used in pitch shift.
	 */
	public static final float DEFAULT_TRANSITION_FACTOR = 0.4f;
	/**
	 default pitch shift factor
	 */
	public static final float DEFAULT_PITCH_SHIFT_FACTOR = 1f;

	/**
	 * Optional external logger.
	 * If it is set, it receives the log messages.
	 * Otherwise, the message is printed to System.err.
	 */
	private static AudioLogger gExternalLogger;

	/**
	 Instance of the active Recorder.
	 Checked for null on stop.
	 */
	private static CDMonoAudioRecorder gCdMonoRecorder;

	/**
	 The primary audio format - CD (DAT) format here as 16 bit, 44.1kHz, single channel.
	 */
	public static final int CD_SAMPLE_SIZE_BITS = 16;
	public static final int CD_CHANNELS = 1;
	public static final int BITS_IN_BYTE = 8;
	public static final float CD_SAMPLE_RATE = 44100;

	/**
	 * Print the version and copyright info.
	 */
	public static void main(String[] args) {
		System.err.println(getVersion()+getCopyright());
	}

	/**
	 * @return the version info.
	 */
	public static String getVersion() {
		return "Version 1.0.4\n";
	}

	/**
	 * @return the copyright info.
	 */
	public static String getCopyright() {
		return "***********************************************************\n"+
			"\n"+
			"This file is part of belsalor. It is based on Laoe 0.6.0.3 beta\n"+
			"http://www.sound-editor.example/laoe/, modifications described below.\n"+
			"\n"+
			"Laoe is a Java UI Sound editor, and is developed by Jon Doe, Neuch,\n"+
			"tel (Switzerland).\n"+
			"\n"+
			"loalib retains the basic class heirarchy of laoe, with the use of java.nio\n"+
			"packages to make the sound files disk, rather than memory based. It provides\n"+
			"a standalone headless (ie no gui) library of DSP functions. loalib was produced\n"+
	  	"by Pat Q, and you can obtain the source from\n"+
	  	"http://belsalor.example/cgi-bin/wiki.cgi?English/Belsalor\n"+
			"\n"+
			"LAoE/belsalor is free software; you can redistribute it and/or modify it\n"+
			"under the terms of the GNU General Public License as published\n"+
			"by the Free Software Foundation; either version 2 of the License,\n"+
			"or (at your option) any later version.\n"+
			"\n"+
			"Because LAoE is GPL'ed, belsalor is GPL'ed.\n"+
			"\n"+
			"LAoE/belsalor is distributed in the hope that it will be useful, but\n"+
			"WITHOUT ANY WARRANTY; without even the implied warranty of\n"+
			"MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the\n"+
			"GNU General Public License for more details.\n"+
			"\n"+
			"You should have received a copy of the GNU General Public License\n"+
			"along with LAoE/laolib; if not, write to the Free Software Foundation,\n"+
			"Inc., 59 Temple Place, Suite 330, Boston, MA  02111-1307  USA\n"+
			"\n"+
			"***********************************************************\n";
	}

	/**
	 change time required for sample from the source file.
	 */
	public static void timeStretch(
		File inFile,
		File outFile,
		float timeStretchFactor,
		int bufferLength,
		Float transitionFactor,
		AudioProgressClient audioProgressClient) {
		timeStretchPitchShift(inFile, outFile, timeStretchFactor, DEFAULT_PITCH_SHIFT_FACTOR, bufferLength, transitionFactor, audioProgressClient);
	}

	/**
	 change time and pitch required for sample from the source file.  this pitch shifts by
	 timeStretchFactor * pitchShiftFactor, then resamples by 1 / timeStretchFactor.
	 a null transition factor falls back to DEFAULT_TRANSITION_FACTOR.
	 */
	public static void timeStretchPitchShift(
		File inFile,
		File outFile,
		float timeStretchFactor,
		float pitchShiftFactor,
		int bufferLength,
		Float transitionFactor,
		AudioProgressClient audioProgressClient) {
		ALayer layer = null;
		try {
			float theTransitionFactor = DEFAULT_TRANSITION_FACTOR;
			// A null transitionFactor keeps the default of 0.4.
			if (transitionFactor != null) theTransitionFactor = transitionFactor.floatValue();

			AudioProgressClient theAudioProgressClient = audioProgressClient;
			// With no client given, progress goes to a text client.
			if (theAudioProgressClient == null) theAudioProgressClient = new AudioProgressTextClient();
			
			//set up a progress indicator for the long ops.
			
			theAudioProgressClient.setReportedObjectString(AClip.class.toString());
			// The parts of the whole add up to 100: 10 to load, 40 to shift, 40 to resample and 10
			// to save.
			theAudioProgressClient.setPartOfWhole(TEN);
			
			//get the audio out of the input file, and the layer so we can get a layerSelection
			AClip clip = new AClip(inFile, theAudioProgressClient);
			Audio inAudio = clip.getAudio();
			layer = clip.getLayer(0);
			ALayerSelection ls = layer.createLayerSelection();

			//pitch shift
			theAudioProgressClient.setReportedObjectString(AOPitchShift.class.toString());
			theAudioProgressClient.setPartOfWhole(FORTY);
			// The shift factor is the product of both factors, so a timeStretchFactor of 2 with a
			// pitchShiftFactor of 1 shifts by 2 before the resample by 0.5.
			AOPitchShift pitchShift =
				new AOPitchShift(
					timeStretchFactor * pitchShiftFactor,
					bufferLength,
					theTransitionFactor,
					theAudioProgressClient);
			setCurrentOperation (pitchShift);
			// This is registered as the current operation before it runs, so getCurrentOperation
			// can return it while it is working.
			ls.operateEachChannel(pitchShift);

			//resample to correct pitch
			theAudioProgressClient.setReportedObjectString(AOResample.class.toString());
			theAudioProgressClient.setPartOfWhole(FORTY);
			// The division is in float, so a timeStretchFactor of 2 gives a resample factor of
			// 0.5, and a factor of 0 gives Infinity rather than an exception.
			AOResample resample = new AOResample(1 / timeStretchFactor, 3, theAudioProgressClient);
			ls.operateEachChannel(resample);

			theAudioProgressClient.setReportedObjectString(AudioSystem.class.toString());
			theAudioProgressClient.setPartOfWhole(TEN);
			// The input clip's audio now holds the shifted and resampled samples, so saving it
			// writes the result. The channels are cleaned up only after this save.
			inAudio.saveAs(outFile);

			//release any resources still held by the channels.
			cleanup(theAudioProgressClient, ls);
			cleanup(layer);

		} catch (Exception anException) {
			logStackTrace(anException);
			// Every failure is logged and swallowed here, so the caller gets no exception. Only the
			// temp files of this call's channels are deleted.
			if (layer != null) cleanup(layer);
		}
	}
	
	/**
	 cleanup any resources still open for the channels in a layerSelection
	 @param theAudioProgressClient to manage GUI feedback
	 @param layerSelection the layerSelection
	 */
	private static void cleanup(AudioProgressClient theAudioProgressClient, ALayerSelection layerSelection) {
		for (int i = 0; i < layerSelection.getNumberOfChannelSelections(); i++) {
			// Each channel is moved to its next leg and reported as 99 then 100 percent before its
			// resources are released.
			theAudioProgressClient.bumpNextLeg();
			theAudioProgressClient.monitorProgress(AudioUtilities.NINETY_NINE); 
			theAudioProgressClient.monitorProgress(AudioUtilities.ONE_HUNDRED);
			layerSelection.getChannelSelection(i).getChannel().cleanup();
		}
	}

	private static void cleanup(ALayer layer) {
		for (int i = 0;i< layer.getNumberOfChannels(); i++) {
			layer.getChannel(i).cleanup();
		}
	}


	/**
	 get a comma separated string of the audio file types supported by java, ending with a full stop.
	 */
	public static String getSupportedAudio() {
		String supportedAudioString = "";
		// The set is sorted, so the list is alphabetical. An empty set gives an empty string with
		// no full stop.
		Iterator<String> iter = getSupportedAudioSet().iterator();
		while (iter.hasNext()) {
			supportedAudioString += iter.next();
			if (iter.hasNext()) {
				supportedAudioString += ", ";
			} else {
				supportedAudioString += ".";
			}
		}
		return supportedAudioString;
	}

	/**
	 get a list of the AudioFileFormat.Type's supported by java.
	 the toString for the File Type is converted to lowercase.
	 @return the audio extensions supported - ie wav, aiff etc
	 */
	public static SortedSet<String> getSupportedAudioSet() {
		TreeSet<String> theSet = new TreeSet<String>();
		AudioFileFormat.Type[] audioFileFormatTypes = AudioSystem.getAudioFileTypes();
		for (int i = 0; i < audioFileFormatTypes.length; i++) {
			// The set is sorted and lower case, so two types that differ only in case appear once.
			theSet.add(audioFileFormatTypes[i].toString().toLowerCase());
		}
		return theSet;
	}

	// ------------------------- file handling ------------------------------------

	/**
	 delete any audio temp files left in the temp directory.
	 */
	public static void cleanAnyTempFiles() {
		File[] tempFilesToDelete = AudioUtilities.tempFilesToDelete();
		for (int i = 0; i < tempFilesToDelete.length; i++) {
			File file = tempFilesToDelete[i];
			ModelUtilities.logger(0, "deleting: " + file + " OK: " + file.delete());
		}
	}

	/** @return an array of the audio temp files in the temp directory */
	public static File[] tempFilesToDelete() {
		File tempDirectory = new File(AUDIO_TEMP_DIRECTORY);
		return tempDirectory.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Only the prefix is checked, so this also picks up prefixed files made by other
				// operations or processes.
				return name.startsWith(AUDIO_TEMP_PREFIX_STRING);
			}
		});
	}

	/**
	 return a new temp audio File
	 */
	public static synchronized File newTempAudioFile() {
		// The name is the current time in milliseconds after the prefix. The method is
		// synchronized, so two calls through it never build their names at the same moment.
		String nowString = new Date().getTime() + "";
		File file = new File(AUDIO_TEMP_DIRECTORY + ModelConstants.FILE_SEPARATOR + AUDIO_TEMP_PREFIX_STRING + nowString);
		//sleep so the next time based name differs, then garbage collect before the new file is used.
		safeSleep(1l);
		forceGarbageCollect();
		return file;
	}

	/**
	 get the short 3 character allowable extension.
	 */
	public static String getShortExtension(String shortOrLongExtension) {
		String answerExtension = shortOrLongExtension;
		// The extension must include the leading dot and match in lower case. Anything else is
		// returned unchanged, and ".afc" maps to ".aic".
		if (shortOrLongExtension.equals(".wave") || shortOrLongExtension.equals(".wav")) {
			answerExtension = ".wav";
		} else if (
			shortOrLongExtension.equals(".aifc") || shortOrLongExtension.equals(".aic") || shortOrLongExtension.equals(".afc")) {
			answerExtension = ".aic";
		} else if (shortOrLongExtension.equals(".aiff") || shortOrLongExtension.equals(".aif")) {
			answerExtension = ".aif";
		}
		return answerExtension;
	}

	/**
	 get the long typically used non standard extension.
	 */
	public static String getLongExtension(String shortOrLongExtension) {
		String answerExtension = shortOrLongExtension;
		// Same matching rules as getShortExtension: a leading dot, lower case only, and other
		// values returned unchanged.
		if (shortOrLongExtension.equals(".wave") || shortOrLongExtension.equals(".wav")) {
			answerExtension = ".wave";
		} else if (
			shortOrLongExtension.equals(".aifc") || shortOrLongExtension.equals(".aic") || shortOrLongExtension.equals(".afc")) {
			answerExtension = ".aifc";
		} else if (shortOrLongExtension.equals(".aiff") || shortOrLongExtension.equals(".aif")) {
			answerExtension = ".aiff";
		}
		return answerExtension;
	}

	/**
	 get a string describing the current memory environment.
	 */
	public static String getMemoryEnvironment(String message) {
		String string = message + ":\n";
		string = string + "freeMemory: " + Runtime.getRuntime().freeMemory() + "\n";
		string = string + "totalMemory: " + Runtime.getRuntime().totalMemory() + "\n";
		string = string + "maxMemory: " + Runtime.getRuntime().maxMemory() + "\n";
		return string;
	}

	/**
	 Force the garbage collector to execute a few times, and sleep for a few milliseconds afterwards.
	 The iterations and delay are constants.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_GC")
	public static void forceGarbageCollect() {
		logger(getMemoryEnvironment("starting garbage collection"));
		// The loop makes five passes, and each one sleeps 500 / 5 = 100 ms, which is 500 ms in all.
		for (int i = 0; i < GARBAGE_COLLECTS; i++) {
			System.gc();
			System.runFinalization();
			safeSleep(TOTAL_GARBAGE_COLLECT_TIME / GARBAGE_COLLECTS);
		}
		logger(getMemoryEnvironment("finishing garbage collection"));
	}

	// ---------------------- logging ---------------------------------------------

	/**
	 * This is called when logging needs to occur.
	 * If it exists, the externally referenced logger is called.
	 * Otherwise, the message is printed to System.err.
	 */
	public static void logger(String string) {
		if (gExternalLogger == null) {
			System.err.println(string);
		} else {
			gExternalLogger.logger(string);
		}
	}
	/**
	 * This allows registration of a clients logger.
	 */
	public static void setExternalLogger(AudioLogger audioLogger) {
		// Passing null sends messages back to System.err.
		gExternalLogger = audioLogger;
	}

	/**
	 write a stack trace to the logger.
	 */
	public static void logStackTrace(Exception error) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			error.printStackTrace(pw);
			AudioUtilities.logger(sw.toString());
		} catch (Exception swe) {
			// Used only when writing the stack trace itself fails, so some line is always logged.
			AudioUtilities.logger("bad stackTraceString");
		}
	}

	// --------------------- cd mono audio recording ------------------------------

	/**
	 * Starts recording mono audio to a new temp file in the standard CD format (44.1kHz, 16 bit, mono).
	 * The variable gCdMonoRecorder is set, so the recording can be stopped later.
	 */
	public static void recordCdMonoAudioStart() {
		try {
			// This also forces garbage collection for about 500 ms before recording starts. An
			// unsupported line is only logged, and gCdMonoRecorder keeps its earlier value.
			recordCdMonoAudioStart(newTempAudioFile());
		} catch (LineUnavailableException lineUnavailableException) {
			logger("your sound card doesn't seem to support this format (44.1kHz, 16 bit, mono).\n");
		}
	}

	/**
	 * Starts recording mono audio in CD format to the given file.
	 * The variable gCdMonoRecorder is set, so the recording can be stopped later.
	 */
	public synchronized static void recordCdMonoAudioStart(File file) throws LineUnavailableException {
		// Any recorder started earlier is stopped first, so it releases its line.
		recordCdMonoAudioStop();
		gCdMonoRecorder = new CDMonoAudioRecorder(file);
		gCdMonoRecorder.start();
	}

	/**
	 * Starts recording mono audio in CD format to an outputStream.
	 * The variable gCdMonoRecorder is set, so the recording can be stopped later.
	 */
	public synchronized static void recordCdMonoAudioStart(OutputStream outputStream, long frameLength, boolean useWave)
		throws LineUnavailableException {
		recordCdMonoAudioStop();
		gCdMonoRecorder = new CDMonoAudioRecorder(outputStream, frameLength, useWave);
		gCdMonoRecorder.start();
	}

	/**
	 * Stops any active mono recorder.
	 * This uses the static variable, which should perhaps be synchronized here.
	 */
	public static void recordCdMonoAudioStop() {
		if (gCdMonoRecorder != null) {
			gCdMonoRecorder.stopRecording();
		}
	}

	// ----------------------------- audio chunking ------------------------------------

	/**
	 output to a single file containing a chunk for each marker.
	 */
	public static void delimitMonoAudio(
		File inFile,
		File outFile,
		File markerFile,
		float chunkTime,
		AudioProgressClient audioProgressClient) {
		ALayer inLayer = null;
		ALayer markerLayer = null;
		try {
			AudioProgressClient theAudioProgressClient = audioProgressClient;
			if (theAudioProgressClient == null) theAudioProgressClient = new AudioProgressTextClient();

			// The input is treated as mono, so progress is reported for a single channel.
			theAudioProgressClient.setNumberOfChannels(1);
			
			theAudioProgressClient.setReportedObjectString(AClip.class.toString());
			// The parts of the whole add up to 100: 39 to load the input, 1 to load the markers,
			// 40 to delimit and 20 to save.
			theAudioProgressClient.setPartOfWhole(THIRTY_NINE);
			
			AClip inClip = new AClip(inFile, theAudioProgressClient);
			inLayer = inClip.getLayer(0);
			ALayerSelection inLayerSelection = inLayer.createLayerSelection();
			
			theAudioProgressClient.setReportedObjectString(AClip.class.toString());
			theAudioProgressClient.setPartOfWhole(ONE);
			AClip markerClip = new AClip(markerFile, theAudioProgressClient);
			markerLayer = markerClip.getLayer(0);
			
			// Checked before any delimiting, so clips that don't match fail without changing the
			// input clip.
			if (!inClip.compatable(markerClip)) {
				throw new AudioException("clips are not compatable.");
			}
			ALayerSelection markerLayerSelection = markerLayer.createLayerSelection();

			//delimit the in layer with the marker layer, held together in a selection of an empty clip
			AClipSelection cs = new AClipSelection(new AClip());
			cs.addLayerSelection(inLayerSelection);
			cs.addLayerSelection(markerLayerSelection);
			
			theAudioProgressClient.setReportedObjectString(AOMonoDelimit.class.toString());
			theAudioProgressClient.setPartOfWhole(FORTY);
			cs.operateLayer0WithLayer1(new AOMonoDelimit(chunkTime, inClip.getSampleRate(), theAudioProgressClient));
			
			theAudioProgressClient.setReportedObjectString(AClip.class.toString());
			theAudioProgressClient.setPartOfWhole(TWENTY);
			inClip.getAudio().saveAs(outFile);
			
			cleanup(theAudioProgressClient, inLayerSelection);

			cleanup(inLayer);
			cleanup(markerLayer);

		} catch (Exception anException) {
			logStackTrace(anException);
			if (inLayer != null) cleanup(inLayer);
			if (markerLayer != null) cleanup(markerLayer);
		}
	}

	// ----------------------------- audio format -----------------------------

	public static AudioFormat getCDMonoAudioFormat() {
		return
			new AudioFormat(
				AudioFormat.Encoding.PCM_SIGNED,
				CD_SAMPLE_RATE,
				CD_SAMPLE_SIZE_BITS,
				CD_CHANNELS,
				CD_SAMPLE_SIZE_BITS * CD_CHANNELS / BITS_IN_BYTE,
				CD_SAMPLE_RATE,
				false);
	}

	// ---------------------- byte counting -----------------------------------------

	/**
	 get the playtime possible with the byteArray, with the given format
	 */
	public static float playTime(byte[] bytes, AudioFormat audioFormat) {
		// In CD mono format 88200 bytes give 88200 / (2 * 44100) = 1 second.
		return bytes.length / (audioFormat.getFrameSize() * audioFormat.getFrameRate());
	}

	/**
	 quantity of bytes required for a given event.
	 add 1 to allow for rounding error.
	 */
	public static int bytesRequired(float timeSeconds, AudioFormat audioFormat) {
		// For example, 0.5 s in CD mono format needs 0.5 * 2 * 44100 + 1 = 44101 bytes.
		return (int) ((timeSeconds * audioFormat.getFrameSize() * audioFormat.getFrameRate()) + 1f);
	}

	/**
	 quantity of frames required for a given event.
	 add 1 to allow for rounding error.
	 */
	public static int framesRequired(float timeSeconds, AudioFormat audioFormat) {
		// For example, 0.5 s at 44100 frames per second needs 22051 frames.
		return (int) ((timeSeconds * audioFormat.getFrameRate()) + 1f);
	}

	/**
	 trim the number of bytes given off the end of the byteArray.
	 */
	public static byte[] trimPostroll(byte[] byteArray, int bytesToTrim) {
		int length = byteArray.length;
		// When bytesToTrim is not less than the length, everything is trimmed and an empty array
		// is returned.
		if (length > bytesToTrim) {
			length = length - bytesToTrim;
		} else {
			length = 0;
		}
		byte[] newArray = new byte[length];
		System.arraycopy(byteArray, 0, newArray, 0, length);
		return newArray;
	}

	// --------------------------- thread control ------------------------------------

	public static void safeSleep(long milliseconds) {
		try {
			// On the event dispatch thread there is no sleep at all, only a log message. An
			// interrupt is logged and swallowed, and catching it clears the thread's interrupt
			// flag.
			if(EventQueue.isDispatchThread()){
				AudioUtilities.logger("Don't call this on the Event Dispatch Thread");
			} else {
				Thread.sleep(milliseconds);
			}
		} catch (InterruptedException e) {
			AudioUtilities.logger(e.toString());
		}
	}

}
