/*
 * Stand-in for the maker's web intermediary at dwg-m0<N>.relay.example:443 (N = 0..9), which
 * relays between the phone's com.elsalin.core.phone.SmsInfoServerForWeb and people's browsers.
 * Both sides speak the app's NTL lines (com.melviza.common.comms.Connection).
 *  - Phone side, TLS: the stand-in sends the banner "200 Web intermediary ready". The phone sends
 *    "<tag> howdy <id>", and from then on it is the phone (a newer one replaces it). Its commands
 *    (howdy, deltas, kill, anything else) get "<tag> 200 Ok"; after kill the stand-in closes
 *    every browser connection, then sends the new count. Every 30 s the phone gets
 *    "<tag> nop <n>" (its idle limit is 60 s); those answers are dropped. "<tag> gethostbyname
 *    <name>" is answered "<tag> 200 Ok\", the address that the stand-ins' hosts file gives the
 *    name, and "."; or "<tag> 404 Unknown host" for a name the file lacks.
 *  - The test lab's phone side, the phone's isTestLab route: the same, over plain TCP on port
 *    15000 of the same addresses.
 *  - Browser side, plain TCP on 127.0.0.1 (default port 8023): each connection is one browser, a
 *    person typing commands, e.g. with "nc 127.0.0.1 8023". A change in their number is sent to
 *    the phone as "<tag> webcount <n>". Each command a person types (its first line, and when
 *    that ends in '\', its payload lines up to ".") goes to the phone unchanged, with a fresh tag
 *    "0x" + 8 digits put in front unless its first word already starts with "0x"; the phone's
 *    response with that tag (first line, and payload lines up to ".") comes back to that person
 *    unchanged. With no phone, a command is answered "500 No phone"; a tag already waiting for
 *    an answer, "500 Tag in use".
 */
package standin.server;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ServerSocketFactory;

import static standin.server.StandInServers.close;

final class WebIntermediary {
	private static final int NOP_SECONDS = 30;
	private static final int PHONE_TIMEOUT_MS = 90000; // the phone answers each nop

	/** One side's socket; each send writes whole lines at once. */
	private static final class Peer {
		final Socket sock;
		final Writer out;

		Peer(Socket sock) throws IOException {
			this.sock = sock;
			out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8));
		}

		synchronized void send(List<String> lines) {
			try {
				for (String l : lines)
					out.write(l + "\n");
				out.flush();
			} catch (IOException e) {
				close(sock); // its reader sees the end
			}
		}

		void send(String line) {
			send(List.of(line));
		}
	}

	// Guarded by lock: the phone that said howdy, the browsers, and whose answer each tag awaits.
	private final Object lock = new Object();
	private Peer phone;
	private final Set<Peer> persons = new LinkedHashSet<>();
	private final Map<String, Peer> pending = new HashMap<>();
	private int tagCount;
	private int nopCount;

	private final Map<String, InetAddress> hosts;

	WebIntermediary(Map<String, InetAddress> hosts) {
		this.hosts = hosts;
		Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "web-nop");
			t.setDaemon(true);
			return t;
		}).scheduleAtFixedRate(() -> {
			synchronized (lock) {
				if (phone != null)
					phone.send(nextTag() + " nop " + ++nopCount);
			}
		}, NOP_SECONDS, NOP_SECONDS, TimeUnit.SECONDS);
	}

	void listenForPhones(ServerSocketFactory factory, InetAddress addr, int port) throws IOException {
		StandInServers.acceptAll(factory.createServerSocket(port, 50, addr), "web-phone", this::servePhone);
		StandInServers.log("web intermediary on " + addr.getHostAddress() + ":" + port);
	}

	void listenForBrowsers(InetAddress addr, int port) throws IOException {
		StandInServers.acceptAll(new ServerSocket(port, 50, addr), "web-browser", this::serveBrowser);
		StandInServers.log("web browsers on " + addr.getHostAddress() + ":" + port);
	}

	private void servePhone(Socket s) {
		Peer me = null;
		try {
			s.setSoTimeout(PHONE_TIMEOUT_MS); // also bounds the TLS handshake
			me = new Peer(s);
			me.send("200 Web intermediary ready");
			BufferedReader in = reader(s);
			for (List<String> msg; (msg = readMessage(in)) != null;) {
				String[] w = words(msg.get(0));
				String tag = w[0].toLowerCase(Locale.ROOT).startsWith("0x") ? w[0] : "";
				String word = w.length > (tag.isEmpty() ? 0 : 1) ? w[tag.isEmpty() ? 0 : 1] : "";
				if (word.matches("[1-9][0-9][0-9]")) { // a response
					Peer person;
					synchronized (lock) {
						person = pending.remove(tag.toLowerCase(Locale.ROOT));
					}
					if (person != null)
						person.send(msg);
					continue;
				}
				String cmd = word.toLowerCase(Locale.ROOT);
				String pre = tag.isEmpty() ? "" : tag + " "; // an answer's start
				if (cmd.equals("gethostbyname")) {
					String name = w[w.length - 1];
					InetAddress a = hosts.get(name.toLowerCase(Locale.ROOT));
					StandInServers.log("web gethostbyname " + name + ": " + (a == null ? "unknown" : a.getHostAddress()));
					me.send(a == null ? List.of(pre + "404 Unknown host") : List.of(pre + "200 Ok\\", a.getHostAddress(), "."));
					continue;
				}
				me.send(pre + "200 Ok");
				if (cmd.equals("howdy")) {
					Peer old;
					synchronized (lock) {
						old = phone;
						phone = me;
						if (!persons.isEmpty())
							countChanged();
					}
					StandInServers.log("web phone " + (w.length > 2 ? w[2] : "") + " connected");
					if (old != null && old != me)
						close(old.sock);
				} else if (cmd.equals("kill")) {
					synchronized (lock) {
						persons.forEach(p -> close(p.sock));
						persons.clear();
						pending.clear();
						countChanged();
					}
				}
			}
		} catch (IOException e) {
			// Closed or timed out.
		}
		List<Peer> waiting = new ArrayList<>();
		synchronized (lock) {
			if (me != null && phone == me) {
				phone = null;
				waiting.addAll(pending.values());
				pending.clear();
				StandInServers.log("web phone gone");
			}
		}
		waiting.forEach(p -> p.send("500 No phone"));
		close(s);
	}

	private void serveBrowser(Socket s) {
		Peer me;
		try {
			me = new Peer(s);
		} catch (IOException e) {
			close(s);
			return;
		}
		synchronized (lock) {
			persons.add(me);
			countChanged();
		}
		try {
			BufferedReader in = reader(s);
			for (List<String> msg; (msg = readMessage(in)) != null;) {
				String given = words(msg.get(0))[0];
				String refusal = null;
				synchronized (lock) {
					if (!persons.contains(me))
						break; // killed
					String tag = given.toLowerCase(Locale.ROOT).startsWith("0x") ? given : null;
					if (phone == null)
						refusal = "500 No phone";
					else if (tag != null && pending.containsKey(tag.toLowerCase(Locale.ROOT)))
						refusal = "500 Tag in use";
					else {
						if (tag == null)
							msg.set(0, (tag = nextTag()) + " " + msg.get(0));
						pending.put(tag.toLowerCase(Locale.ROOT), me);
						phone.send(msg);
					}
				}
				if (refusal != null)
					me.send(refusal);
			}
		} catch (IOException e) {
			// Closed.
		}
		synchronized (lock) {
			pending.values().removeIf(p -> p == me);
			if (persons.remove(me))
				countChanged();
		}
		close(s);
	}

	/** Under lock: tells the phone, if any, how many browsers there are. */
	private void countChanged() {
		StandInServers.log("web browsers: " + persons.size());
		if (phone != null)
			phone.send(nextTag() + " webcount " + persons.size());
	}

	/** Under lock: "0x" + 8 digits, as Connection's client makes them, not awaiting an answer. */
	private String nextTag() {
		String tag;
		do
			tag = String.format("0x%08d", ++tagCount % 100000000);
		while (pending.containsKey(tag));
		return tag;
	}

	private static BufferedReader reader(Socket s) throws IOException {
		return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
	}

	/**
	 * The next message: a non-empty first line and, when it ends in '\', the lines after it up to
	 * and including "." (empty lines are skipped, as Connection does). Null at the end.
	 */
	private static List<String> readMessage(BufferedReader in) throws IOException {
		String line;
		do
			if ((line = in.readLine()) == null)
				return null;
		while (line.isBlank());
		List<String> msg = new ArrayList<>(List.of(line));
		if (line.endsWith("\\"))
			while ((line = in.readLine()) != null) {
				if (line.isEmpty())
					continue;
				msg.add(line);
				if (line.equals("."))
					break;
			}
		return msg;
	}

	/** The words of a first line without its trailing '\'; runs of spaces count as one. */
	private static String[] words(String line) {
		if (line.endsWith("\\"))
			line = line.substring(0, line.length() - 1);
		String[] w = line.trim().split("\\s+");
		return w.length == 0 ? new String[] { "" } : w;
	}
}
