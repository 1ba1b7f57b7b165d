package net.mellavo.dev.jsucks5.proxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.mellavo.dev.kisa.Logger;

/**
 * Copies the cache file or the target's answer to the client until its end, then closes it and the client's streams.
 */
public class ClientOutputThread extends Thread {
	
	/** The client output stream. */
	private final DataOutputStream clientOutputStream;
	
	/** The cache file or the target's answer. */
	private final InputStream      inputStream;
	
	/** The client input stream. */
	private final DataInputStream  clientInputStream;
	
	/**
	 * Instantiates a new client output thread.
	 * 
	 * @param clientOutputStream
	 *            the client output stream
	 * @param inputStream
	 *            the cache file or the target's answer
	 * @param clientInputStream
	 *            the client input stream
	 */
	public ClientOutputThread(final DataOutputStream clientOutputStream,
	                          final InputStream inputStream,
	                          final DataInputStream clientInputStream) {
		this.clientOutputStream = clientOutputStream;
		this.inputStream = inputStream;
		this.clientInputStream = clientInputStream;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// Resources close in reverse order (client output, client input, then the source), whether
		// the copy ends or fails.
		try (this.inputStream; this.clientInputStream; this.clientOutputStream) {
			// transferTo returns only when the source reaches its end, so this thread lives as
			// long as the answer lasts.
			this.inputStream.transferTo(this.clientOutputStream);
		} catch (final IOException e) {
			if (Logger.logError()) {
				Logger.error(e);
			}
		}
	}
}
