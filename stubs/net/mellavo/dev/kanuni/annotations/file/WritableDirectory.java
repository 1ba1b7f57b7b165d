// Stand-in for the maker's unserved kanuni library: a plain marker annotation.
package net.mellavo.dev.kanuni.annotations.file;

/**
 * Marks a value that must be a writable directory.
 */
public @interface WritableDirectory {
}
