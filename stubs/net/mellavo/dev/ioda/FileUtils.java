// Stand-in for the maker's unserved ioda library: only the member that ProxyServer uses.
package net.mellavo.dev.ioda;

import java.io.File;

/**
 * File helpers.
 */
public final class FileUtils {
	
	/** The platform's file separator. */
	public static final String fileSeparator = File.separator;
	
	/**
	 * Not to be instantiated.
	 */
	private FileUtils() {
	}
}
