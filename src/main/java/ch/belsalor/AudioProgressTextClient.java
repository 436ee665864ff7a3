/*
 * Turns the step, leg and percent calls into one overall percent from 0 to 100, and logs a line
 * only when that percent reaches a new multiple of 20.
 */
package ch.belsalor;

/**
 Reports progress as text through AudioUtilities.logger: what is being worked on and the overall
 percent, each time that percent passes another fifth of the whole.
 */
public class AudioProgressTextClient implements AudioProgressClient {

	private String gReportedObjectString;
	/** the overall percent of the steps finished */
	private int gDone;
	private int gPartOfWhole;
	private int gNumberOfChannels = 1;
	/** the leg of the current step, -1 before the first */
	private int gLeg = -1;
	/** the overall percent last logged */
	private int gLogged;

	public void setReportedObjectString(String reportedObjectString) {
		gReportedObjectString = reportedObjectString;
	}

	public void setPartOfWhole(int partOfWhole) {
		// The step that is ending counts in full, so the first call adds 0 and each later call
		// adds the part just finished.
		gDone += gPartOfWhole;
		gPartOfWhole = partOfWhole;
		gLeg = -1;
	}

	public void setNumberOfChannels(int numberOfChannels) {
		gNumberOfChannels = numberOfChannels;
	}

	public void bumpNextLeg() {
		gLeg++;
	}

	public void monitorProgress(int percent) {
		// Multiplying before dividing keeps the fraction: part 40 after 10 done, with 2 channels,
		// leg 1 at 50% gives 10 + 40 * 150 / 200 = 40; a leg of -1, before any bump, counts as 0.
		int theOverall =
			gDone + gPartOfWhole * (Math.max(gLeg, 0) * AudioUtilities.ONE_HUNDRED + percent)
				/ (AudioUtilities.ONE_HUNDRED * gNumberOfChannels);
		if (theOverall / AudioUtilities.TWENTY > gLogged / AudioUtilities.TWENTY) {
			gLogged = theOverall;
			AudioUtilities.logger(gReportedObjectString + ": " + theOverall + "%");
		}
	}
}
