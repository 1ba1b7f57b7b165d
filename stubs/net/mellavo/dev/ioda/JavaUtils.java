// Stand-in for the maker's unserved ioda library: only the members that ProxyServer uses.
package net.mellavo.dev.ioda;

/**
 * Helpers that render values for the logs.
 */
public final class JavaUtils {
	
	/**
	 * Not to be instantiated.
	 */
	private JavaUtils() {
	}
	
	/**
	 * Renders a byte as two hex digits.
	 * 
	 * @param value
	 *            the byte
	 * @return the hex digits
	 */
	public static String toHexString(final byte value) {
		return String.format("%02X", value);
	}
	
	/**
	 * Renders bytes as hex digits, two a byte, separated by spaces.
	 * 
	 * @param values
	 *            the bytes
	 * @return the hex digits
	 */
	public static String toHexString(final byte[] values) {
		final StringBuilder builder = new StringBuilder();
		for (final byte value : values) {
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(toHexString(value));
		}
		return builder.toString();
	}
}
