// Stand-in for the maker's unserved regex library: only the member that ProxyServer uses.
package net.mellavo.dev.regex;

/**
 * The text that one group of a {@link Match} took.
 */
public class Group {
	
	/** The matched text. */
	private final String match;
	
	/**
	 * Instantiates a new group.
	 * 
	 * @param match
	 *            the matched text
	 */
	Group(final String match) {
		this.match = match;
	}
	
	/**
	 * Gets the matched text.
	 * 
	 * @return the matched text
	 */
	public String getMatch() {
		return this.match;
	}
}
