package net.mellavo.dev.jsucks5.proxy;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import net.mellavo.dev.kisa.Logger;

/**
 * Reads the request a client sends into a buffer, until nothing more is available or the stream ends.
 */
public class ClientInputThread extends Thread {
	
	/** The client input stream. */
	private final DataInputStream       clientInputStream;
	
	/** The buffer the request is read into. */
	private final ByteArrayOutputStream bufferOutputStream;
	
	/**
	 * Instantiates a new client input thread.
	 * 
	 * @param clientInputStream
	 *            the client input stream
	 * @param bufferOutputStream
	 *            the buffer the request is read into
	 */
	public ClientInputThread(final DataInputStream clientInputStream,
	                         final ByteArrayOutputStream bufferOutputStream) {
		this.clientInputStream = clientInputStream;
		this.bufferOutputStream = bufferOutputStream;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		final byte[] buffer = new byte[4096];
		try {
			int bytesRead;
			// read blocks until at least one byte arrives and returns -1 only at the end of the
			// stream, so an empty read never loops.
			while ((bytesRead = this.clientInputStream.read(buffer)) >= 0) {
				this.bufferOutputStream.write(buffer, 0, bytesRead);
				// Stops as soon as nothing more is buffered, so the request ends without the
				// client closing its side.
				if (this.clientInputStream.available() == 0) {
					break;
				}
			}
		} catch (final IOException e) {
			// An error ends the thread, and the buffer keeps what was read before it.
			if (Logger.logError()) {
				Logger.error(e);
			}
		}
	}
	
	/**
	 * Waits for the request to be read and tells whether it is an HTTP GET.
	 * 
	 * @return true, if the buffered request is an HTTP GET
	 * @throws InterruptedException
	 *             the interrupted exception
	 */
	public boolean isGetRequest() throws InterruptedException {
		// join makes the buffer complete before it is read; on a thread that was never started,
		// join returns at once.
		this.join();
		// The check is case-sensitive and needs the space, so "get" or "GETX" give false, as does
		// an empty buffer.
		return this.bufferOutputStream.toString().startsWith("GET ");
	}
}
