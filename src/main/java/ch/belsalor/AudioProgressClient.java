package ch.belsalor;

/**
 Receives the progress of a job. A job is made of steps whose parts of the whole add up to 100;
 a step may pass once over each channel, each pass being a leg.
 */
public interface AudioProgressClient {

	/** what is being worked on */
	void setReportedObjectString(String reportedObjectString);

	/** the share of 100 that the next step takes */
	void setPartOfWhole(int partOfWhole);

	/** the number of channels, so of legs, in each step */
	void setNumberOfChannels(int numberOfChannels);

	/** start the next leg of the current step */
	void bumpNextLeg();

	/** the percent done of the current leg */
	void monitorProgress(int percent);
}
