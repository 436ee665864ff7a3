package ch.belsalor;

/**
 A client's logger, registered with AudioUtilities.setExternalLogger.
 */
public interface AudioLogger {

	/** log a message */
	void logger(String string);
}
