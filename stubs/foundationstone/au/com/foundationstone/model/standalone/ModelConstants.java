/*
 Stand-in replacement for a class of the foundationstone library, which no registry serves.
 It holds only what belsalor uses.
 */
package au.com.foundationstone.model.standalone;

import java.io.File;

/**
 Constants of the model.
 */
public class ModelConstants {

	/** the home directory of the user */
	public static final String USER_HOME = System.getProperty("user.home");
	/** the separator between the names of a path */
	public static final String FILE_SEPARATOR = File.separator;
}
