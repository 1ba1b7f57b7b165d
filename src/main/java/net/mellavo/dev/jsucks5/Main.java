package net.mellavo.dev.jsucks5;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import net.mellavo.dev.jsucks5.proxy.ProxyServer;

/**
 * Starts the proxy: listens on a port and runs each accepted client as a {@link ProxyServer} on a thread of its own.
 */
public final class Main {
	
	/**
	 * Not to be instantiated.
	 */
	private Main() {
	}
	
	/**
	 * Starts the proxy.
	 * 
	 * @param args
	 *            the port and the cache directory
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static void main(final String[] args) throws IOException {
		// System.exit does not return, so args[1] below is read only when both arguments were
		// given.
		if (args.length < 2) {
			System.err.println("Usage: java -jar jsucks5.jar <port> <cache-directory>");
			System.exit(1);
		}
		final File directory = new File(args[1]);
		// isDirectory comes first because mkdirs returns false for a directory that already
		// exists.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			System.err.println("Could not create cache directory '" + directory.getAbsolutePath() + "'.");
			System.exit(1);
		}
		try (ServerSocket serverSocket = new ServerSocket(Integer.parseInt(args[0]))) {
			while (true) {
				// accept blocks until a client connects; the loop ends only by an exception, which
				// closes the listening socket.
				new Thread(new ProxyServer(serverSocket.accept(), directory)).start();
			}
		}
	}
}
