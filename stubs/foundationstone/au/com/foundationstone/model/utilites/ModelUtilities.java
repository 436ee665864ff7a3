/*
 Stand-in replacement for a class of the foundationstone library, which no registry serves.
 It holds only what belsalor uses.
 */
package au.com.foundationstone.model.utilites;

/**
 Helpers of the model.
 */
public class ModelUtilities {

	/**
	 print a message to System.err, whatever its level.
	 */
	public static void logger(int level, String message) {
		System.err.println(message);
	}
}
