/*
 * Serves one client connection of a caching SOCKS5 proxy. run() drives three phases in a fixed
 * order: method negotiation (only "no authentication" is accepted), then the CONNECT request (IPv4
 * or domain-name targets), then the first client data. The connection phase stores the resolved
 * target address and port in fields, and the request phase needs both. If that data parses as an
 * HTTP GET with a host, the response is fetched once into a cache file under the per-host
 * directory and streamed from there. Anything else is forwarded straight to the target. Cache
 * files are shared across connections through a static per-file monitor plus a file lock, and a
 * file that has been set read-only counts as complete.
 */
package net.mellavo.dev.jsucks5.proxy;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.mellavo.dev.ioda.FileUtils;
import net.mellavo.dev.ioda.JavaUtils;
import net.mellavo.dev.kanuni.annotations.file.WritableDirectory;
import net.mellavo.dev.kanuni.annotations.simple.NotNull;
import net.mellavo.dev.kanuni.conditions.Condition;
import net.mellavo.dev.kisa.Logger;
import net.mellavo.dev.regex.Group;
import net.mellavo.dev.regex.Match;
import net.mellavo.dev.regex.Regex;

/**
 * Representation of a single connection from a client to the proxy with its server side counterpart according to the SOCKS5 specification.
 * 
 */
public class ProxyServer implements Runnable {
	
	/**
	 * Converts four bytes starting at the given offset into a dotted IPv4 string.
	 */
	static final String bytes2IPV4(final byte[] addr,
	                               int offset) {
		String hostName = String.valueOf(addr[offset] & 0xFF);
		for (int i = offset + 1; i < offset + 4; i++) {
			hostName += "." + (addr[i] & 0xFF);
		}
		return hostName;
	}
	
	/** The handle. */
	private String       handle;
	
	/** The socket. */
	private Socket       socket;
	
	/** The inet address. */
	private InetAddress  inetAddress;
	/** The port. */
	private int          port;
	
	/** The client output stream. */
	private DataOutputStream clientOutputStream;
	
	/** The client input stream. */
	private DataInputStream  clientInputStream;
	
	/** The get request regex. */
	private final Regex getRequestRegex = new Regex("^GET ({remainder}.*) HTTP", Pattern.CASE_INSENSITIVE);
	/** The host regex. */
	private final Regex hostRegex       = new Regex("^Host: ({hostname}.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	/** The address regex. */
	private final Regex addressRegex    = new Regex("^GET https?://({hostname}[^/ ]+)({remainder}/[^ ]*)", Pattern.CASE_INSENSITIVE);
	
	/** The hostname. */
	private String       hostname;
	/** The remainder. */
	private String       remainder;
	
	/** The directory. */
	private File         directory;
	
	/** One monitor per cache file, held while the file is checked, waited for or filled. */
	private static final Map<File, Object> CACHE_FILE_MONITORS = new ConcurrentHashMap<>();
	
	/**
	 * Instantiates a new proxy server.
	 * 
	 * @param socket
	 *            the socket
	 * @param directory
	 *            the directory
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public ProxyServer(@NotNull final Socket socket,
	                   @NotNull @WritableDirectory final File directory) throws IOException {
		// The handle is the runtime class's simple name, prefixed by each enclosing class from
		// outermost to innermost and joined with dots, so a nested Outer.Inner yields
		// "Outer.Inner".
		try {
			final StringBuilder builder = new StringBuilder();
			final LinkedList<Class<?>> list = new LinkedList<Class<?>>();
			Class<?> clazz = this.getClass();
			list.add(clazz);
			// addFirst puts outer classes ahead of inner ones, so the loop below appends names
			// from the outside in.
			while ((clazz = clazz.getEnclosingClass()) != null) {
				list.addFirst(clazz);
			}
			for (final Class<?> c : list) {
				if (builder.length() > 0) {
					builder.append('.');
				}
				builder.append(c.getSimpleName());
			}
			this.handle = builder.toString();
			this.socket = socket;
			// All three protocol phases share these two streams, so bytes one phase consumes are
			// gone for the next.
			this.clientOutputStream = new DataOutputStream(this.socket.getOutputStream());
			this.clientInputStream = new DataInputStream(this.socket.getInputStream());
			this.directory = directory;
		} finally {
			// Runs even when opening the socket streams throws, so an unassigned handle or socket
			// is reported by Condition rather than left silently null.
			Condition.notNull(this.handle, "Field '%s' in '%s'.", "handle", this.getHandle());
			Condition.notNull(this.socket, "Field '%s' in '%s'.", "socket", this.getHandle());
		}
	}
	
	/**
	 * Gets the handle.
	 * 
	 * @return the handle
	 */
	public final String getHandle() {
		Condition.notNull(this.handle, "Field '%s' in '%s'.", "handle", this.getClass().getSimpleName());
		return this.handle;
	}
	
	/**
	 * Gets the target file.
	 * 
	 * @param request
	 *            the request
	 * @return the target file
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private File getTargetFile(final String request) throws IOException {
		// The hostname group stops at the first slash, and the optional remainder keeps its
		// leading slash, for example "/a/b?x=1".
		final Regex regex = new Regex("https?://({hostname}[^/]+)({remainder}.*)?");
		final Match match = regex.find(request);
		final Group hostnameGroup = match.getGroup("hostname");
		final String hostname = hostnameGroup.getMatch();
		
		final Group remainderGroup = match.getGroup("remainder");
		// With no path after the host, the remainder stays empty and the cache file is named after
		// the host alone.
		String remainder = "";
		if (remainderGroup != null) {
			remainder = remainderGroup.getMatch();
		}
		
		// Cache entries are grouped in one subdirectory per hostname, created on first use; an
		// existing non-directory entry of that name aborts with an IOException.
		File targetDir = new File(this.directory.getAbsolutePath() + FileUtils.fileSeparator + hostname);
		// Rejects hostnames that do not resolve to an entry directly inside the cache directory,
		// for example ".." or a name containing a separator.
		requireDirectChild(this.directory, targetDir);
		if (targetDir.exists()) {
			if (!targetDir.isDirectory()) {
				throw new IOException(targetDir.getAbsolutePath() + " is not a directory.");
			}
		} else {
			if (!targetDir.mkdir()) {
				throw new IOException("Could not create directory '" + targetDir.getAbsolutePath() + "'.");
			}
		}
		
		File target;
		try {
			target = new File(targetDir.getAbsolutePath() + FileUtils.fileSeparator + hostname
					+ (remainder.length() < 2 ? "" : "_" + URLEncoder.encode(remainder.substring(1), "ASCII")));
			requireDirectChild(targetDir, target);
			if (Logger.logTrace()) {
				Logger.trace(String.format("Computing cache file for request '%s' to be '%s'.", request, target.getAbsolutePath()));
			}
		} catch (final UnsupportedEncodingException e) {
			if (Logger.logError()) {
				Logger.error(e);
			}
			// Rethrown as an IOException subtype so that callers only handle I/O failures.
			throw new MalformedURLException(e.getMessage());
		}
		return target;
	}
	
	/**
	 * Ensures that the given file resolves to an entry directly inside the given parent directory.
	 */
	private static void requireDirectChild(final File parent,
	                                       final File child) throws IOException {
		// Canonical paths resolve "." and ".." segments and symbolic links before the parents are
		// compared. A child of "dir/x/../y" therefore has the canonical parent of dir, which
		// equals dir, whereas "dir/../y" does not.
		final File resolvedParent = child.getCanonicalFile().getParentFile();
		if (resolvedParent == null || !resolvedParent.equals(parent.getCanonicalFile())) {
			throw new IOException("'" + child.getAbsolutePath() + "' is not located within '" + parent.getAbsolutePath() + "'.");
		}
	}
	
	/**
	 * Handle auth phase.
	 * 
	 * @return true, if successful
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private boolean handleAuthPhase() throws IOException {
		// Reads the SOCKS5 greeting: a version byte, a method count, then that many method IDs. It
		// answers with two bytes: the version and either the chosen method or 0xFF. It returns
		// true only when method 0x00 was offered and the version is at least 5.
		if (Logger.logDebug()) {
			Logger.debug("Authentication phase startet.");
		}
		final byte version = (byte) this.clientInputStream.readUnsignedByte();
		if (Logger.logTrace()) {
			Logger.trace("Got version '%s'.", JavaUtils.toHexString(version));
		}
		// Read as a signed byte, so counts above 127 become negative and take the rejecting else
		// branch, just like a count of 0.
		final byte numberOfMethods = this.clientInputStream.readByte();
		if (Logger.logTrace()) {
			Logger.trace("Got number of valid authentication methods '%s'.", JavaUtils.toHexString(numberOfMethods));
		}
		if (numberOfMethods > 0) {
			final byte[] methodIDs = new byte[numberOfMethods];
			// version 5, no acceptable methods (0xFF)
			final byte[] response = new byte[] { 5, -1 };
			int bytesRead = 0;
			if (Logger.logTrace()) {
				Logger.trace("Reading '%s' authentication methods.", numberOfMethods);
			}
			// A single read may return fewer bytes than requested, so the loop continues until
			// every offered method ID is stored.
			while (bytesRead < numberOfMethods) {
				bytesRead += this.clientInputStream.read(methodIDs, bytesRead, numberOfMethods - bytesRead);
			}
			if (Logger.logTrace()) {
				Logger.trace("Offered authentications: '%s'", JavaUtils.toHexString(methodIDs));
			}
			for (int i = 0; i < numberOfMethods; ++i) {
				if (Logger.logTrace()) {
					Logger.trace("Checking for '%s' to be valid.", JavaUtils.toHexString(methodIDs[i]));
				}
				// 0x00 is NO_AUTHENTICATION
				if (methodIDs[i] == 0) {
					if (Logger.logTrace()) {
						Logger.trace("Found valid NO_AUTHENTICATION.");
					}
					response[1] = 0;
					break;
				}
			}
			// The version is judged only after the method list has been consumed. The reply then
			// echoes the client's own version with 0xFF.
			if (version < 5) {
				if (Logger.logTrace()) {
					Logger.trace("Invalid version. Cancelling connection.");
				}
				this.clientOutputStream.write(new byte[] { version, -1 });
				return false;
			} else {
				if (Logger.logTrace()) {
					Logger.trace("Sending response '%s'", JavaUtils.toHexString(response));
				}
				this.clientOutputStream.write(response);
				// If no 0x00 was offered, response[1] is still -1 (0xFF), so the refusal has
				// already been sent and the connection ends.
				if (response[1] != 0) {
					return false;
				}
			}
		} else {
			if (Logger.logTrace()) {
				Logger.trace("Invalid. Cancelling connection.");
			}
			this.clientOutputStream.write(new byte[] { version, -1 });
			return false;
		}
		return true;
	}
	
	/**
	 * Handle connection phase.
	 * 
	 * @return true, if successful
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private boolean handleConnectionPhase() throws IOException {
		// Parses the SOCKS5 request: version, command, reserved byte, address type, address and a
		// 2-byte port. On success it stores port and inetAddress for handleRequest and sends a
		// reply echoing the requested address with status 0.
		if (Logger.logDebug()) {
			Logger.debug("Connection phase startet.");
		}
		final byte version = (byte) this.clientInputStream.readUnsignedByte();
		if (Logger.logTrace()) {
			Logger.trace("Got version '%s'.", JavaUtils.toHexString(version));
		}
		final byte command = (byte) this.clientInputStream.readUnsignedByte();
		if (Logger.logTrace()) {
			Logger.trace("Got command '%s'.", JavaUtils.toHexString(command));
		}
		final byte reserved = (byte) this.clientInputStream.readUnsignedByte();
		if (Logger.logTrace()) {
			Logger.trace("Got reserved byte '%s' (should be 0x00)", JavaUtils.toHexString(reserved));
		}
		final byte addressType = (byte) this.clientInputStream.readUnsignedByte();
		if (Logger.logTrace()) {
			Logger.trace("Got address type '%s'.", JavaUtils.toHexString(addressType));
		}
		byte[] address;
		String host;
		switch (addressType) {
			case 1: // IPv4
				if (Logger.logTrace()) {
					Logger.trace("Reading IPv4 address.");
				}
				address = new byte[4];
				this.clientInputStream.readFully(address);
				if (Logger.logTrace()) {
					Logger.trace("Address is '%s'.", JavaUtils.toHexString(address));
				}
				host = bytes2IPV4(address, 0);
				if (Logger.logTrace()) {
					Logger.trace("Host is '%s'.", host);
				}
				// Big-endian unsigned 16-bit, giving 0 to 65535.
				this.port = this.clientInputStream.readUnsignedShort();
				if (Logger.logTrace()) {
					Logger.trace("Port is '%s'.", this.port);
				}
				break;
			case 3: // domain name
				if (Logger.logTrace()) {
					Logger.trace("Reading hostname.");
				}
				// Domain names carry a one-byte length prefix, so they are at most 255 bytes long.
				final int addressSize = this.clientInputStream.readUnsignedByte();
				address = new byte[addressSize];
				this.clientInputStream.readFully(address);
				if (Logger.logTrace()) {
					Logger.trace("Address (size '%s') is '%s'.", JavaUtils.toHexString((byte) addressSize), JavaUtils.toHexString(address));
				}
				// Decoded with the platform default charset.
				host = new String(address);
				if (Logger.logTrace()) {
					Logger.trace("Host is '%s'.", host);
				}
				this.port = this.clientInputStream.readUnsignedShort();
				if (Logger.logTrace()) {
					Logger.trace("Port is '%s'.", this.port);
				}
				break;
			case 4: // IPv6
				if (Logger.logTrace()) {
					Logger.trace("Reading IPv6 address.");
				}
				address = new byte[16];
				this.clientInputStream.readFully(address);
				if (Logger.logTrace()) {
					Logger.trace("Address is '%s'.", JavaUtils.toHexString(address));
				}
				if (Logger.logError()) {
					Logger.error("IPv6 currently unsupported.");
				}
				this.port = this.clientInputStream.readUnsignedShort();
				if (Logger.logTrace()) {
					Logger.trace("Port is '%s'.", this.port);
				}
				if (Logger.logTrace()) {
					Logger.trace("Cancelling connection.");
				}
				// reply 0x01: general failure
				this.clientOutputStream.write(new byte[] { version, 1, 0x00, addressType });
				this.clientOutputStream.write(address);
				this.clientOutputStream.writeShort(this.port);
				return false;
			default:
				// Unknown address types end in run's RuntimeException handler, which closes the
				// socket without a SOCKS reply.
				throw new RuntimeException();
		}
		
		// only CONNECT (0x01) is supported
		if (command > 1) {
			if (Logger.logTrace()) {
				Logger.trace("Command '%s' is unsupported. Sending COMMAND_NOT_SUPPORTED.", JavaUtils.toHexString(command));
			}
			// The layout is 4 header bytes, a length byte for domain names only, the address and 2
			// port bytes. For example, "example.org" (11 bytes) gives 4 + 1 + 11 + 2 = 18.
			final ByteBuffer buffer = ByteBuffer.allocate(4 + (addressType == 3 ? 1 : 0) + address.length + 2);
			// Status 7 tells the client the command is not supported.
			buffer.put(new byte[] { version, 7, 0x00, addressType });
			if (addressType == 3) {
				buffer.put((byte) address.length);
			}
			buffer.put(address);
			// Writes the port as high byte then low byte; for example, 8080 becomes 31, 144.
			buffer.put((byte) (this.port / 256));
			buffer.put((byte) (this.port % 256));
			if (Logger.logTrace()) {
				Logger.trace("Sending '%s'.", JavaUtils.toHexString(buffer.array()));
			}
			this.clientOutputStream.write(buffer.array());
			return false;
		} else {
			// Resolving happens before the success reply, so an unknown host throws an IOException
			// and run closes the socket without any reply.
			this.inetAddress = InetAddress.getByName(host);
			if (Logger.logTrace()) {
				Logger.trace("Attempt is valid. Sending SUCCEEDED.");
			}
			final ByteBuffer buffer = ByteBuffer.allocate(4 + (addressType == 3 ? 1 : 0) + address.length + 2);
			buffer.put(new byte[] { version, 0, 0x00, addressType });
			if (addressType == 3) {
				if (Logger.logTrace()) {
					Logger.trace("Adding host length of '%s'", JavaUtils.toHexString((byte) address.length));
				}
				buffer.put((byte) address.length);
			}
			buffer.put(address);
			buffer.put((byte) (this.port / 256));
			buffer.put((byte) (this.port % 256));
			if (Logger.logTrace()) {
				Logger.trace("Sending '%s'.", JavaUtils.toHexString(buffer.array()));
			}
			this.clientOutputStream.write(buffer.array());
		}
		return true;
	}
	
	/**
	 * Handle request.
	 * 
	 * @return true, if successful
	 * @throws InterruptedException
	 *             the interrupted exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private boolean handleRequest() throws InterruptedException, IOException {
		// Collects the client's first bytes, which are both parsed for caching and replayed
		// verbatim to the target server.
		final ByteArrayOutputStream bufferOutputStream = new ByteArrayOutputStream(1024);
		final ClientInputThread clientInputThread = new ClientInputThread(this.clientInputStream, bufferOutputStream);
		clientInputThread.start();
		if (Logger.logTrace()) {
			Logger.trace("Waiting for client input thread to finish or block to fetch request.");
		}
		if (Logger.logTrace()) {
			Logger.trace("Checking request for caching action.");
		}
		// Cleared before parsing because a non-null hostname alone selects the caching path below.
		this.remainder = null;
		this.hostname = null;
		// The caching decision depends on clientInputThread.isGetRequest(), and whatever bytes the
		// buffer holds at this moment are what gets parsed.
		if (clientInputThread.isGetRequest()) {
			final String request = bufferOutputStream.toString();
			if (Logger.logTrace()) {
				Logger.trace("Parsing request: '%s'", request);
			}
			// Origin form, for example "GET /index.html HTTP/1.1": the path comes from the request
			// line and the host from the Host header.
			final Match match = this.getRequestRegex.find(request);
			if (match != null) {
				this.remainder = match.getGroup("remainder").getMatch();
				if (Logger.logTrace()) {
					Logger.trace("GET regex matched '%s'.", this.remainder);
				}
				final Match hostMatch = this.hostRegex.find(request);
				if (hostMatch != null) {
					this.hostname = hostMatch.getGroup("hostname").getMatch();
					if (Logger.logTrace()) {
						Logger.trace("HOST regex matched '%s'.", this.hostname);
					}
				}
			} else {
				final Match addressMatch = this.addressRegex.find(request);
				if (addressMatch != null) {
					this.hostname = addressMatch.getGroup("hostname").getMatch();
					if (Logger.logTrace()) {
						Logger.trace("ADDRESS regex matched '%s'.", this.hostname);
					}
					if (addressMatch.hasNamedGroup("remainder")) {
						this.remainder = addressMatch.getGroup("remainder").getMatch();
					} else {
						this.remainder = "";
					}
					if (Logger.logTrace()) {
						Logger.trace("Remainder is '%s'.", this.remainder);
					}
				}
				
			}
		} else {
			if (Logger.logTrace()) {
				Logger.trace("Client did not send a valid HTTP/GET request.");
			}
		}
		
		// Both branches set remainder before or together with hostname, so a non-null hostname
		// here always comes with a non-null remainder.
		if (this.hostname != null) {
			final String url = String.format("http://%1$s%2$s", this.hostname, this.remainder);
			if (Logger.logTrace()) {
				Logger.trace("Found HTTP request: '%s'", url);
			}
			
			final File target = this.getTargetFile(url);
			if (Logger.logTrace()) {
				Logger.trace("Target cache file is '%s'.", target.getAbsolutePath());
			}
			
			FileInputStream fileInputStream;
			// threads of this process wait here, as a file lock that this process holds throws instead of blocking
			synchronized (CACHE_FILE_MONITORS.computeIfAbsent(target, file -> new Object())) {
				// An existing file is opened for reading at once. Contents that are still being
				// written by another process are waited for below, before streaming starts.
				if (target.exists()) {
					fileInputStream = new FileInputStream(target);
					// a writable cache file is still being filled by another process
					if (target.canWrite()) {
						if (Logger.logTrace()) {
							Logger.trace("Waiting for other thread to finish writing the cache file.");
						}
						// lock() blocks until the writing process releases its lock. The lock is
						// dropped immediately because it is only used as a wait.
						final FileLock lock = new RandomAccessFile(target, "rw").getChannel().lock();
						lock.release();
						lock.channel().close();
					} else {
						if (Logger.logTrace()) {
							Logger.trace("Cache file exists and is ready to serve.");
						}
					}
				} else {
					// Opening in "rw" mode creates the file while the lock is held, so any later
					// check of target.exists() takes the branch above.
					final FileLock lock = new RandomAccessFile(target, "rw").getChannel().lock();
					try {
						fileInputStream = new FileInputStream(target);
						if (target.canWrite()) {
							// Truncates the freshly created file before the server's response is
							// copied into it.
							final FileOutputStream fileOutputStream = new FileOutputStream(target);
							if (Logger.logTrace()) {
								Logger.trace("Acquired lock on target cache file. Fetching data.");
							}
							if (Logger.logTrace()) {
								Logger.trace("Attempting connection to '%s'.", this.inetAddress);
							}
							// Connects to the target resolved in the connection phase, using the
							// port the client requested.
							final Socket outboundSocket = new Socket(this.inetAddress, this.port);
							if (Logger.logTrace()) {
								Logger.trace("Connection attempt successful.");
							}
							final byte[] requestData = bufferOutputStream.toByteArray();
							if (Logger.logTrace()) {
								Logger.trace("Sending cached request to the remote server: '%s'", JavaUtils.toHexString(requestData));
							}
							final OutputStream serverOutputStream = outboundSocket.getOutputStream();
							// Replays the captured client request so the server answers it as if
							// the client had sent it directly.
							serverOutputStream.write(requestData);
							final InputStream serverInputStream = outboundSocket.getInputStream();
							
							final FileOutputThread fileOutputThread = new FileOutputThread(serverInputStream, fileOutputStream);
							if (Logger.logTrace()) {
								Logger.trace("Copying data from HTTP request to the file.");
							}
							fileOutputThread.start();
							// join() waits for the whole response to reach the file before it is
							// marked read-only, so the read-only flag always means complete
							// contents.
							fileOutputThread.join();
							// read-only marks the cache file as complete
							target.setReadOnly();
						} else {
							if (Logger.logTrace()) {
								Logger.trace("Cache file got created by an other thread in the mean time.");
							}
						}
					} catch (IOException | InterruptedException e) {
						// an unfinished cache file must not be served
						target.delete();
						throw e;
					} finally {
						// Runs on success and on failure, so the lock and its channel are always
						// released and other waiters can proceed.
						lock.release();
						lock.channel().close();
					}
				}
			}
			if (Logger.logTrace()) {
				Logger.trace("Cache file '%s' exists.", target.getAbsolutePath());
			}
			
			// Serves the cached file to the client on its own thread; handleRequest returns
			// without waiting for the transfer.
			final ClientOutputThread clientOutputThread = new ClientOutputThread(this.clientOutputStream, fileInputStream, this.clientInputStream);
			clientOutputThread.start();
		} else {
			if (Logger.logTrace()) {
				Logger.trace("Attempting connection to '%s'.", this.inetAddress);
			}
			// Requests that are not cacheable are tunnelled: the captured bytes go to the target,
			// and its response stream is handed to the client-output thread.
			final Socket outboundSocket = new Socket(this.inetAddress, this.port);
			if (Logger.logTrace()) {
				Logger.trace("Connection attempt successful.");
			}
			final byte[] requestData = bufferOutputStream.toByteArray();
			if (Logger.logTrace()) {
				Logger.trace("Sending cached request to the remote server: '%s'", JavaUtils.toHexString(requestData));
			}
			final OutputStream serverOutputStream = outboundSocket.getOutputStream();
			serverOutputStream.write(requestData);
			final InputStream serverInputStream = outboundSocket.getInputStream();
			
			final ClientOutputThread clientOutputThread = new ClientOutputThread(this.clientOutputStream, serverInputStream, this.clientInputStream);
			clientOutputThread.start();
			
		}
		// Failures in this phase surface only as exceptions, which run handles.
		return true;
	}
	
	/**
	 * Closes the client socket after a phase failed with an exception.
	 */
	private void closeSocket() {
		// A failed close is only logged, so run's exception handlers always finish normally.
		try {
			this.socket.close();
		} catch (final IOException e) {
			if (Logger.logError()) {
				Logger.error(e);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// The phases must run in this order, because each one reads the stream bytes the previous
		// one left behind and handleRequest uses the address and port set during connection. After
		// a successful request phase the socket stays open for the threads it started.
		try {
			if (!this.handleAuthPhase()) {
				if (Logger.logWarn()) {
					Logger.warn("Authentication phase failed. Dropping connection.");
				}
				this.socket.close();
				return;
			}
			if (!this.handleConnectionPhase()) {
				if (Logger.logWarn()) {
					Logger.warn("Connection phase failed. Dropping connection.");
				}
				this.socket.close();
				return;
			}
			if (!this.handleRequest()) {
				if (Logger.logWarn()) {
					Logger.warn("Request phase failed. Dropping connection.");
				}
				this.socket.close();
				return;
			}
		} catch (final EOFException e) {
			// Reached when the client closes the stream during a fixed-length read, for example in
			// readFully or readUnsignedByte.
			if (Logger.logWarn()) {
				Logger.warn("Client dropped the connection.");
			}
			this.closeSocket();
		} catch (IOException | InterruptedException | RuntimeException e) {
			if (Logger.logError()) {
				Logger.error(e);
			}
			this.closeSocket();
		}
		
	}
}
