package net.mellavo.dev.jsucks5.proxy;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mellavo.dev.jsucks5.Main;

/** Drives the proxy over loopback sockets, joined as {@link Main} joins it. */
class ProxyServerTest {
	
	/** What the origin answers to every request. */
	private static final String ANSWER = "HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\nhello";
	
	/** The folder that holds the cache directory. */
	@TempDir
	Path                        temporaryDirectory;
	
	/** The cache directory. */
	private File                directory;
	
	/** The proxy's listening socket. */
	private ServerSocket        proxySocket;
	
	/** The origin's listening socket. */
	private ServerSocket        originSocket;
	
	/** How many connections the origin accepted. */
	private final AtomicInteger originConnections = new AtomicInteger();
	
	/** The requests the origin received. */
	private final List<String>  originRequests    = new CopyOnWriteArrayList<>();
	
	/** Holds the origin's answers back until it is counted down. */
	private volatile CountDownLatch answerHold    = new CountDownLatch(0);
	
	/** Makes a runnable for an accepted socket. */
	private interface Handler {
		
		/** Makes the runnable. */
		Runnable handle(Socket socket) throws IOException;
	}
	
	/** Starts the proxy and the origin on loopback. */
	@BeforeEach
	void start() throws IOException {
		// The cache lies one level below the temporary folder, so hostOutsideCacheIsRefused can
		// check that nothing appears beside it.
		this.directory = Files.createDirectory(this.temporaryDirectory.resolve("cache")).toFile();
		this.proxySocket = listen(socket -> new ProxyServer(socket, this.directory));
		this.originSocket = listen(socket -> () -> this.answer(socket));
	}
	
	/** Stops the proxy and the origin. */
	@AfterEach
	void stop() throws IOException {
		this.proxySocket.close();
		this.originSocket.close();
	}
	
	/** Listens on a free loopback port and runs each accepted socket on a thread of its own. */
	private static ServerSocket listen(final Handler handler) throws IOException {
		// Port 0 picks a free port, and binding to loopback keeps the sockets off other
		// interfaces.
		final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					// accept throws once stop() closes the socket, which ends this loop.
					new Thread(handler.handle(serverSocket.accept())).start();
				}
			} catch (final IOException e) {
				// closed by stop()
			}
		}).start();
		return serverSocket;
	}
	
	/** The origin: counts the connection, reads one request with its body, answers and closes. */
	private void answer(final Socket socket) {
		// Counted before anything is read, so a connection that sends nothing still counts;
		// hostOutsideCacheIsRefused relies on the count staying 0.
		this.originConnections.incrementAndGet();
		try (socket) {
			socket.setSoTimeout(5000);
			final InputStream input = socket.getInputStream();
			final StringBuilder request = new StringBuilder();
			int headerEnd = -1;
			// Reads the header and then Content-Length body bytes: with the blank line at index 40
			// and Content-Length 3, it stops at 47 characters.
			while (headerEnd < 0 || request.length() < headerEnd + 4 + contentLength(request)) {
				final int read = input.read();
				if (read < 0) {
					return;
				}
				// One char per byte, which keeps ASCII requests as sent.
				request.append((char) read);
				headerEnd = request.indexOf("\r\n\r\n");
			}
			this.originRequests.add(request.toString());
			// The request is recorded before the hold, so a test can see it arrive while its
			// answer is still withheld.
			this.answerHold.await();
			socket.getOutputStream().write(ANSWER.getBytes(US_ASCII));
		} catch (final IOException | InterruptedException e) {
			// the proxy sent no whole request
		}
	}
	
	/** Reads the Content-Length header of a request. */
	private static int contentLength(final CharSequence request) {
		final Matcher matcher = Pattern.compile("Content-Length: (\\d+)").matcher(request);
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
	}
	
	/** Connects a client to the proxy and sends it bytes. */
	private Socket connect(final String hex) throws IOException {
		final Socket socket = new Socket(InetAddress.getLoopbackAddress(), this.proxySocket.getLocalPort());
		// A proxy that never answers fails the test after 5 seconds instead of hanging it.
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(HexFormat.of().parseHex(hex));
		return socket;
	}
	
	/** Reads bytes from the proxy. */
	private static String read(final Socket socket,
	                           final int length) throws IOException {
		return HexFormat.of().formatHex(socket.getInputStream().readNBytes(length));
	}
	
	/** The origin's address as an IPv4 CONNECT target: four address bytes and two port bytes, in hex. */
	private String origin() {
		// %04x writes the port as two big-endian bytes, as SOCKS5 sends it: port 8080 gives
		// "1f90".
		return String.format("7f000001%04x", this.originSocket.getLocalPort());
	}
	
	/** The origin's address as a Host header gives it. */
	private String host() {
		return "127.0.0.1:" + this.originSocket.getLocalPort();
	}
	
	/** Opens a tunnel to the origin through the proxy. */
	private Socket tunnel() throws IOException {
		// Greeting (version 5, one method, no authentication), then a CONNECT request for an IPv4
		// address.
		final Socket socket = this.connect("050100" + "05010001" + this.origin());
		// 12 bytes: 2 for the method choice, and 10 for the reply (4 header bytes, 4 address
		// bytes, 2 port bytes).
		assertEquals("0500" + "05000001" + this.origin(), read(socket, 12));
		return socket;
	}
	
	/** Sends a request through a tunnel and reads the answer to its end. */
	private String send(final String request) throws IOException {
		try (Socket socket = this.tunnel()) {
			socket.getOutputStream().write(request.getBytes(US_ASCII));
			// readAllBytes returns only when the proxy closes the connection, so every answer must
			// end with a close.
			return new String(socket.getInputStream().readAllBytes(), US_ASCII);
		}
	}
	
	/** The start class listens, creates the cache directory and serves; without both arguments it prints a usage and fails. */
	@Test
	void mainStartsProxyOnlyWithPortAndDirectory() throws Exception {
		final String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		final String classes = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		// Only the port is given, so the usage path is expected.
		final Process usage = new ProcessBuilder(java, "-cp", classes, Main.class.getName(), "1080").start();
		assertTrue(usage.waitFor(10, SECONDS));
		assertNotEquals(0, usage.exitValue());
		assertEquals(1, usage.errorReader().lines().count());
		
		final int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		final File created = new File(this.directory, "created");
		final Process proxy = new ProcessBuilder(java, "-cp", classes, Main.class.getName(), String.valueOf(port), created.getPath()).start();
		try {
			// Retries every 100 ms, for about 10 seconds in all, while the new process starts
			// listening.
			for (int attempt = 0;; ++attempt) {
				try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
					socket.setSoTimeout(5000);
					socket.getOutputStream().write(new byte[] { 5, 1, 0 });
					assertEquals("0500", read(socket, 2));
					break;
				} catch (final ConnectException e) {
					assertTrue(attempt < 100, "proxy did not start listening");
					Thread.sleep(100);
				}
			}
			assertTrue(created.isDirectory());
		} finally {
			// The proxy loops forever, so it is ended by force.
			proxy.destroy();
		}
	}
	
	/** The greeting accepts only NO_AUTHENTICATION and drops a version below 5. */
	@Test
	void greetingAcceptsOnlyNoAuthentication() throws IOException {
		try (Socket socket = this.connect("050100")) {
			assertEquals("0500", read(socket, 2));
		}
		try (Socket socket = this.connect("050102")) {
			assertEquals("05ff", read(socket, 2));
		}
		try (Socket socket = this.connect("040100")) {
			assertEquals("04ff", read(socket, 2));
			assertEquals(-1, socket.getInputStream().read());
		}
	}
	
	/** CONNECT replies for IPv4, a domain name, IPv6 and an unsupported command (both then dropped); an unknown name gets no SUCCEEDED. */
	@Test
	void connectRepliesByAddressType() throws IOException {
		try (Socket socket = this.tunnel()) {
			// the reply is checked by tunnel()
		}
		final String name = String.format("096c6f63616c686f7374%04x", this.originSocket.getLocalPort());
		try (Socket socket = this.connect("050100" + "05010003" + name)) {
			// 18 bytes: 2 for the method choice, 4 header bytes, the length byte with 9 name
			// bytes, and 2 port bytes.
			assertEquals("0500" + "05000003" + name, read(socket, 18));
		}
		final String ipv6 = "00000000000000000000000000000001" + "1f91";
		try (Socket socket = this.connect("050100" + "05010004" + ipv6)) {
			// 24 bytes: 2 for the method choice, 4 header bytes, 16 address bytes and 2 port
			// bytes; the reply code is not 00.
			assertEquals("0500" + "05010004" + ipv6, read(socket, 24));
			assertEquals(-1, socket.getInputStream().read());
		}
		try (Socket socket = this.connect("050100" + "05020001" + this.origin())) {
			// Command 02 is not CONNECT, and SOCKS5 reply code 07 means the command is not
			// supported.
			assertEquals("0500" + "05070001" + this.origin(), read(socket, 12));
			assertEquals(-1, socket.getInputStream().read());
		}
		// Hex 12 is 18, the length of the name; names under .invalid never resolve.
		final String unknown = "12" + HexFormat.of().formatHex("nosuchhost.invalid".getBytes(US_ASCII)) + "0050";
		try (Socket socket = this.connect("050100" + "05010003" + unknown)) {
			assertEquals("0500", read(socket, 2));
			assertEquals(-1, socket.getInputStream().read());
		}
	}
	
	/** A GET goes to the origin and its answer is kept, read-only, under the host's folder; a failed fetch keeps no file. */
	@Test
	void getIsFetchedAndCached() throws IOException {
		final String request = "GET /dir/a.txt HTTP/1.1\r\nHost: " + this.host() + "\r\n\r\n";
		assertEquals(ANSWER, this.send(request));
		assertEquals(List.of(request), this.originRequests);
		// GET /dir/a.txt from host H is expected at H/H_dir%2Fa.txt inside the cache.
		final Path file = this.directory.toPath().resolve(this.host()).resolve(this.host() + "_dir%2Fa.txt");
		assertEquals(ANSWER, Files.readString(file));
		// getPosixFilePermissions throws on file systems without POSIX attributes, so this test
		// needs one.
		assertFalse(Files.getPosixFilePermissions(file).contains(PosixFilePermission.OWNER_WRITE));
		this.originSocket.close();
		// With the origin gone, the client gets an empty answer.
		assertEquals("", this.send("GET /b.txt HTTP/1.1\r\nHost: " + this.host() + "\r\n\r\n"));
		assertFalse(Files.exists(file.resolveSibling(this.host() + "_b.txt")));
	}
	
	/** The same GET again, also while the first still fills the cache file, is answered from that file, with no connection to the origin. */
	@Test
	void repeatedGetIsServedFromCache() throws Exception {
		final String request = "GET /a.txt HTTP/1.1\r\nHost: " + this.host() + "\r\n\r\n";
		// Holding the origin's answer makes the second request arrive while the first still fills
		// the cache file.
		this.answerHold = new CountDownLatch(1);
		try (Socket first = this.tunnel(); Socket second = this.tunnel()) {
			first.getOutputStream().write(request.getBytes(US_ASCII));
			while (this.originRequests.isEmpty()) {
				Thread.sleep(10);
			}
			second.getOutputStream().write(request.getBytes(US_ASCII));
			// The pause gives the proxy time to take up the second request before the origin
			// answers.
			Thread.sleep(500);
			this.answerHold.countDown();
			assertEquals(ANSWER, new String(first.getInputStream().readAllBytes(), US_ASCII));
			assertEquals(ANSWER, new String(second.getInputStream().readAllBytes(), US_ASCII));
		}
		this.originSocket.close();
		assertEquals(ANSWER, this.send(request));
		// One origin connection serves all three requests.
		assertEquals(1, this.originConnections.get());
	}
	
	/** A request other than GET reaches the origin as sent, its answer reaches the client, and nothing is cached. */
	@Test
	void otherRequestIsRelayedUncached() throws IOException {
		final String request = "POST /form HTTP/1.1\r\nHost: " + this.host() + "\r\nContent-Length: 3\r\n\r\nx=1";
		assertEquals(ANSWER, this.send(request));
		assertEquals(List.of(request), this.originRequests);
		// Not even the host's folder may be created.
		assertArrayEquals(new String[0], this.directory.list());
	}
	
	/** A host that resolves outside the cache directory is refused, and dropped, before anything is written or fetched. */
	@Test
	void hostOutsideCacheIsRefused() throws IOException {
		try (Socket socket = this.tunnel()) {
			// A Host of ".." would name the cache directory's parent.
			socket.getOutputStream().write("GET /x HTTP/1.1\r\nHost: ..\r\n\r\n".getBytes(US_ASCII));
			assertEquals(-1, socket.getInputStream().read());
		}
		assertEquals(0, this.originConnections.get());
		// The temporary folder must still hold only the cache directory.
		assertArrayEquals(new String[] { "cache" }, this.temporaryDirectory.toFile().list());
		assertArrayEquals(new String[0], this.directory.list());
	}
}
