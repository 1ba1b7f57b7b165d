package net.mellavo.dev.jsucks5.proxy;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.mellavo.dev.kisa.Logger;

/**
 * Copies the target's answer into the cache file until the target closes, then closes both.
 */
public class FileOutputThread extends Thread {
	
	/** The target's answer. */
	private final InputStream      serverInputStream;
	
	/** The cache file. */
	private final FileOutputStream fileOutputStream;
	
	/**
	 * Instantiates a new file output thread.
	 * 
	 * @param serverInputStream
	 *            the target's answer
	 * @param fileOutputStream
	 *            the cache file
	 */
	public FileOutputThread(final InputStream serverInputStream,
	                        final FileOutputStream fileOutputStream) {
		this.serverInputStream = serverInputStream;
		this.fileOutputStream = fileOutputStream;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// Both streams close, the answer last, whether the copy ends or fails, so the cache file
		// is never left open.
		try (this.serverInputStream; this.fileOutputStream) {
			// Returns only when the target ends its answer; the answer's length is not limited
			// here.
			this.serverInputStream.transferTo(this.fileOutputStream);
		} catch (final IOException e) {
			if (Logger.logError()) {
				Logger.error(e);
			}
		}
	}
}
