// Stand-in for the maker's unserved kanuni library: a plain marker annotation.
package net.mellavo.dev.kanuni.annotations.simple;

/**
 * Marks a value that must not be null.
 */
public @interface NotNull {
}
