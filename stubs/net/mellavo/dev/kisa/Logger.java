// Stand-in for the maker's unserved kisa library: only the members that ProxyServer uses, handed on to java.util.logging.
package net.mellavo.dev.kisa;

import java.util.logging.Level;

/**
 * Static logging facade on java.util.logging: trace is FINEST, debug FINE, warn WARNING, error SEVERE.
 */
public final class Logger {
	
	/** The logger everything is handed on to. */
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("net.mellavo.dev");
	
	/**
	 * Not to be instantiated.
	 */
	private Logger() {
	}
	
	/**
	 * Tells whether trace messages are logged.
	 * 
	 * @return true, if they are
	 */
	public static boolean logTrace() {
		return LOGGER.isLoggable(Level.FINEST);
	}
	
	/**
	 * Tells whether debug messages are logged.
	 * 
	 * @return true, if they are
	 */
	public static boolean logDebug() {
		return LOGGER.isLoggable(Level.FINE);
	}
	
	/**
	 * Tells whether warnings are logged.
	 * 
	 * @return true, if they are
	 */
	public static boolean logWarn() {
		return LOGGER.isLoggable(Level.WARNING);
	}
	
	/**
	 * Tells whether errors are logged.
	 * 
	 * @return true, if they are
	 */
	public static boolean logError() {
		return LOGGER.isLoggable(Level.SEVERE);
	}
	
	/**
	 * Logs a trace message as it is.
	 * 
	 * @param message
	 *            the message
	 */
	public static void trace(final String message) {
		LOGGER.log(Level.FINEST, message);
	}
	
	/**
	 * Logs a trace message formatted with {@link String#format(String, Object...)}.
	 * 
	 * @param format
	 *            the message format
	 * @param args
	 *            the message arguments
	 */
	public static void trace(final String format,
	                         final Object... args) {
		LOGGER.log(Level.FINEST, String.format(format, args));
	}
	
	/**
	 * Logs a debug message as it is.
	 * 
	 * @param message
	 *            the message
	 */
	public static void debug(final String message) {
		LOGGER.log(Level.FINE, message);
	}
	
	/**
	 * Logs a warning as it is.
	 * 
	 * @param message
	 *            the message
	 */
	public static void warn(final String message) {
		LOGGER.log(Level.WARNING, message);
	}
	
	/**
	 * Logs an error as it is.
	 * 
	 * @param message
	 *            the message
	 */
	public static void error(final String message) {
		LOGGER.log(Level.SEVERE, message);
	}
	
	/**
	 * Logs an error with its stack trace.
	 * 
	 * @param throwable
	 *            the error
	 */
	public static void error(final Throwable throwable) {
		LOGGER.log(Level.SEVERE, String.valueOf(throwable), throwable);
	}
}
