// Stand-in for the maker's unserved regex library: only the members that ProxyServer uses, handed on to java.util.regex.
package net.mellavo.dev.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A regular expression whose named groups are written <code>({name}...)</code>.
 */
public class Regex {
	
	/** The compiled pattern. */
	private final Pattern pattern;
	
	/**
	 * Instantiates a new regex.
	 * 
	 * @param regex
	 *            the expression
	 */
	public Regex(final String regex) {
		this(regex, 0);
	}
	
	/**
	 * Instantiates a new regex.
	 * 
	 * @param regex
	 *            the expression
	 * @param flags
	 *            the {@link Pattern} flags
	 */
	public Regex(final String regex,
	             final int flags) {
		this.pattern = Pattern.compile(regex.replaceAll("\\(\\{(\\w+)\\}", "(?<$1>"), flags);
	}
	
	/**
	 * Finds the first match in the text.
	 * 
	 * @param text
	 *            the text
	 * @return the match, or null when nothing matches
	 */
	public Match find(final String text) {
		final Matcher matcher = this.pattern.matcher(text);
		return matcher.find() ? new Match(matcher) : null;
	}
}
