/*
 * Stand-in for the maker's cloud relay at dt<N>.msghost.example:443 (N = 0..9), for the phone's
 * com.melviza.common.comms.CloudServerProxy and the tablet's CloudClientProxy. Over TLS:
 *  - "[S]<key>\r\n" registers a phone socket under key; several may wait per key. Each waiting
 *    one gets "[K]\r\n" every 20 s (the phone's read timeout is 60 s), and is dropped when it
 *    closes.
 *  - "[C]<key>\r\n" takes the newest waiting registration for key, sends "[X]\r\n" to both sides,
 *    consumes both sides' "[X]\r\n" echo, then passes bytes both ways until either side closes,
 *    and closes both.
 *  - Anything else, an empty key, or a "[C]" key with no waiting registration is closed at once.
 */
package standin.server;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocketFactory;

import static standin.server.StandInServers.close;

final class CloudRelay {
	private static final byte[] KEEPALIVE = "[K]\r\n".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] SPLICE = "[X]\r\n".getBytes(StandardCharsets.US_ASCII);
	private static final int HANDSHAKE_TIMEOUT_MS = 30000;

	/** A phone's socket waiting under a key; peer is set, under the lock, once a tablet takes it. */
	private static final class Registration {
		final String key;
		final Socket sock;
		Socket peer;

		Registration(String key, Socket sock) {
			this.key = key;
			this.sock = sock;
		}
	}

	private final Map<String, Deque<Registration>> waiting = new HashMap<>();

	CloudRelay() {
		Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "relay-keepalive");
			t.setDaemon(true);
			return t;
		}).scheduleAtFixedRate(this::keepAlive, 20, 20, TimeUnit.SECONDS);
	}

	void listen(SSLServerSocketFactory factory, InetAddress addr, int port) throws IOException {
		StandInServers.acceptAll(factory.createServerSocket(port, 50, addr), "relay", this::serve);
		StandInServers.log("relay on " + addr.getHostAddress() + ":" + port);
	}

	private void serve(Socket s) {
		Registration reg = null;
		try {
			s.setSoTimeout(HANDSHAKE_TIMEOUT_MS); // also bounds the TLS handshake
			String line = readLine(s.getInputStream());
			String key = line.length() >= 3 ? line.substring(3) : "";
			if (key.isEmpty() || !(line.startsWith("[S]") || line.startsWith("[C]"))) {
				StandInServers.log("relay refused '" + line + "'");
				s.close();
			} else if (line.startsWith("[C]")) {
				connect(key, s);
			} else {
				reg = new Registration(key, s);
				s.setSoTimeout(0);
				int n;
				synchronized (waiting) {
					Deque<Registration> q = waiting.computeIfAbsent(key, k -> new ArrayDeque<>());
					q.addLast(reg);
					n = q.size();
				}
				StandInServers.log("relay [S]" + key + " waiting (" + n + ")");
				awaitSplice(reg);
			}
		} catch (IOException e) {
			if (reg != null) {
				drop(reg);
				Socket peer;
				synchronized (reg) {
					peer = reg.peer;
				}
				StandInServers.log("relay [S]" + reg.key + (peer == null ? " dropped: " : " failed: ") + e);
				close(peer);
			}
			close(s);
		}
	}

	/** On the phone's socket: wait for its "[X]" echo after a tablet took it, then pipe phone to tablet. */
	private static void awaitSplice(Registration reg) throws IOException {
		byte[] msg = new byte[5];
		while (true) {
			readFully(reg.sock.getInputStream(), msg);
			Socket peer;
			synchronized (reg) {
				peer = reg.peer;
			}
			if (peer != null && Arrays.equals(msg, SPLICE)) {
				pipe(reg.sock, peer);
				return;
			}
		}
	}

	/** On the tablet's socket: take a registration, send both "[X]", take the tablet's echo, pipe tablet to phone. */
	private void connect(String key, Socket tablet) throws IOException {
		Registration reg;
		synchronized (waiting) {
			Deque<Registration> q = waiting.get(key);
			// The newest is the likeliest to be alive; a closed one is normally dropped already.
			reg = q == null ? null : q.pollLast();
			if (q != null && q.isEmpty())
				waiting.remove(key);
		}
		if (reg == null) {
			StandInServers.log("relay [C]" + key + " refused: nobody registered");
			tablet.close();
			return;
		}
		StandInServers.log("relay [C]" + key + " splicing");
		try {
			tablet.getOutputStream().write(SPLICE);
			synchronized (reg) { // the lock keeps a keepalive from interleaving with "[X]"
				reg.peer = tablet;
				reg.sock.getOutputStream().write(SPLICE);
			}
			byte[] echo = new byte[5];
			readFully(tablet.getInputStream(), echo);
			if (!Arrays.equals(echo, SPLICE))
				throw new IOException("tablet answered '" + new String(echo, StandardCharsets.UTF_8) + "'");
			tablet.setSoTimeout(0);
		} catch (IOException e) {
			StandInServers.log("relay [C]" + key + " failed: " + e);
			close(reg.sock);
			close(tablet);
			return;
		}
		pipe(tablet, reg.sock);
	}

	private void keepAlive() {
		List<Registration> all = new ArrayList<>();
		synchronized (waiting) {
			waiting.values().forEach(all::addAll);
		}
		for (Registration reg : all) {
			synchronized (reg) {
				if (reg.peer != null)
					continue;
				try {
					reg.sock.getOutputStream().write(KEEPALIVE);
				} catch (IOException e) {
					drop(reg);
					close(reg.sock);
				}
			}
		}
	}

	private void drop(Registration reg) {
		synchronized (waiting) {
			Deque<Registration> q = waiting.get(reg.key);
			if (q != null && q.remove(reg) && q.isEmpty())
				waiting.remove(reg.key);
		}
	}

	/** Copies from one socket to the other until either fails or ends, then closes both. */
	private static void pipe(Socket from, Socket to) {
		byte[] buf = new byte[16384];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			for (int n; (n = in.read(buf)) >= 0;) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// Either side closed or broke: the splice ends.
		}
		close(from);
		close(to);
	}

	/** The first line, without its "\r\n"; the bytes after it stay unread. */
	private static String readLine(InputStream in) throws IOException {
		byte[] buf = new byte[512];
		int n = 0;
		for (int b; (b = in.read()) != '\n';) {
			if (b < 0 || n == buf.length)
				throw new EOFException("no line");
			buf[n++] = (byte) b;
		}
		if (n > 0 && buf[n - 1] == '\r')
			n--;
		return new String(buf, 0, n, StandardCharsets.UTF_8);
	}

	private static void readFully(InputStream in, byte[] buf) throws IOException {
		for (int off = 0, n; off < buf.length; off += n)
			if ((n = in.read(buf, off, buf.length - off)) < 0)
				throw new EOFException("closed");
	}
}
