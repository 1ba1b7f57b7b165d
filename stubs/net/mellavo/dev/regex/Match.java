// Stand-in for the maker's unserved regex library: only the members that ProxyServer uses.
package net.mellavo.dev.regex;

import java.util.regex.Matcher;

/**
 * One match of a {@link Regex}.
 */
public class Match {
	
	/** The matcher that found the match. */
	private final Matcher matcher;
	
	/**
	 * Instantiates a new match.
	 * 
	 * @param matcher
	 *            the matcher that found the match
	 */
	Match(final Matcher matcher) {
		this.matcher = matcher;
	}
	
	/**
	 * Gets a named group.
	 * 
	 * @param name
	 *            the group's name
	 * @return the group, or null when it took no part in the match
	 */
	public Group getGroup(final String name) {
		final String text = this.matcher.group(name);
		return text == null ? null : new Group(text);
	}
	
	/**
	 * Tells whether the expression has the named group and it took part in the match.
	 * 
	 * @param name
	 *            the group's name
	 * @return true, if it did
	 */
	public boolean hasNamedGroup(final String name) {
		try {
			return this.getGroup(name) != null;
		} catch (final IllegalArgumentException e) {
			return false;
		}
	}
}
