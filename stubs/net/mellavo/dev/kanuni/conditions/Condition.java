// Stand-in for the maker's unserved kanuni library: only the member that ProxyServer uses.
package net.mellavo.dev.kanuni.conditions;

/**
 * Runtime conditions.
 */
public final class Condition {
	
	/**
	 * Not to be instantiated.
	 */
	private Condition() {
	}
	
	/**
	 * Fails when the object is null.
	 * 
	 * @param object
	 *            the object
	 * @param format
	 *            the message format
	 * @param args
	 *            the message arguments
	 */
	public static void notNull(final Object object,
	                           final String format,
	                           final Object... args) {
		if (object == null) {
			throw new AssertionError(String.format(format, args));
		}
	}
}
