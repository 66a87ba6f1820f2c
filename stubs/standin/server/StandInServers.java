/*
 * Stand-in for four outside servers the app reaches, run as one plain-Java program in its own
 * process:
 *  - the maker's cloud relay at dt<N>.msghost.example:443, N = 0..9 (CloudRelay),
 *  - Google's OAuth2 userinfo endpoint, https://www.googleapis.com/oauth2/v1/userinfo
 *    (GoogleUserinfo),
 *  - the maker's log upload endpoint, https://logs.example/upload.cgi (LogUploads), and
 *  - the maker's web intermediary at dwg-m0<N>.relay.example:443, N = 0..9 (WebIntermediary),
 *    with a plain-TCP port on 127.0.0.1 standing in for browsers (nc 127.0.0.1 8023), and on
 *    plain-TCP port 15000 of the same addresses the test lab, the phone's link when Test lab is on.
 * Names reach this machine by setting, not by code: stubs/standin-hosts maps them to loopback
 * addresses for clients started with -Djdk.net.hosts.file=stubs/standin-hosts, and this program
 * reads the same file to bind each service to its address. TLS uses the self-signed certificate
 * in stubs/standin-keystore.p12; clients trust it through stubs/standin-truststore.p12
 * (-Djavax.net.ssl.trustStore=... -Djavax.net.ssl.trustStorePassword=standin). The password of
 * both stores, and of the key, is "standin".
 *
 * From /work/main after mvn -q compile:
 *   java -cp target/classes:<android-all jar> standin.server.StandInServers [--hosts=FILE]
 *       [--keystore=FILE] [--relay-port=N] [--userinfo-port=N] [--logs-port=N] [--uploads=DIR]
 *       [--intermediary-port=N] [--web-port=N]
 * Defaults: stubs/standin-hosts, stubs/standin-keystore.p12, 443, 443, 443, target/uploads, 443,
 * 8023. main prints "[standin] ready" once every service listens, and returns.
 */
package standin.server;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {
	static final char[] STORE_PASSWORD = "standin".toCharArray();

	public static void main(String[] args) throws Exception {
		Map<String, String> opts = new HashMap<>(Map.of("--hosts", "stubs/standin-hosts",
				"--keystore", "stubs/standin-keystore.p12", "--relay-port", "443", "--userinfo-port", "443",
				"--logs-port", "443", "--uploads", "target/uploads", "--intermediary-port", "443",
				"--web-port", "8023"));
		for (String a : args) {
			int eq = a.indexOf('=');
			if (eq < 0 || !opts.containsKey(a.substring(0, eq)))
				throw new IllegalArgumentException("Unknown argument '" + a + "'; known: " + opts.keySet());
			opts.put(a.substring(0, eq), a.substring(eq + 1));
		}
		Map<String, InetAddress> hosts = readHosts(Path.of(opts.get("--hosts")));
		SSLContext tls = tls(Path.of(opts.get("--keystore")));

		CloudRelay relay = new CloudRelay();
		for (InetAddress a : addresses(hosts, "dt%d.msghost.example"))
			relay.listen(tls.getServerSocketFactory(), a, Integer.parseInt(opts.get("--relay-port")));
		GoogleUserinfo.start(tls, address(hosts, "www.googleapis.com"),
				Integer.parseInt(opts.get("--userinfo-port")));
		LogUploads.start(tls, address(hosts, "logs.example"), Integer.parseInt(opts.get("--logs-port")),
				Path.of(opts.get("--uploads")));

		WebIntermediary web = new WebIntermediary(hosts);
		for (InetAddress a : addresses(hosts, "dwg-m0%d.relay.example")) {
			web.listenForPhones(tls.getServerSocketFactory(), a, Integer.parseInt(opts.get("--intermediary-port")));
			web.listenForPhones(ServerSocketFactory.getDefault(), a, 15000); // the test lab
		}
		web.listenForBrowsers(InetAddress.getByName("127.0.0.1"), Integer.parseInt(opts.get("--web-port")));
		log("ready");
	}

	/** Name to address, as the JDK reads a hosts file: address, then names; '#' starts a comment. */
	public static Map<String, InetAddress> readHosts(Path file) throws IOException {
		Map<String, InetAddress> names = new HashMap<>();
		for (String line : Files.readAllLines(file)) {
			String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
			for (int i = 1; i < f.length; i++)
				names.putIfAbsent(f[i].toLowerCase(Locale.ROOT), InetAddress.getByName(f[0]));
		}
		return names;
	}

	private static InetAddress address(Map<String, InetAddress> hosts, String name) {
		InetAddress a = hosts.get(name);
		if (a == null)
			throw new IllegalArgumentException("The hosts file has no address for " + name);
		return a;
	}

	/** The addresses of the names that pattern gives for N = 0..9, each once. */
	private static Set<InetAddress> addresses(Map<String, InetAddress> hosts, String pattern) {
		Set<InetAddress> addrs = new LinkedHashSet<>();
		for (int n = 0; n < 10; n++)
			addrs.add(address(hosts, String.format(pattern, n)));
		return addrs;
	}

	private static SSLContext tls(Path keyStore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			ks.load(in, STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STORE_PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** An HTTPS server on addr:port whose handler answers at path and below. */
	static void serveHttps(SSLContext tls, InetAddress addr, int port, String path, HttpHandler handler) throws IOException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(addr, port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext(path, handler);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	static void reply(HttpExchange ex, int code, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Takes connections on server for ever, each served on a thread of its own called name. */
	static void acceptAll(ServerSocket server, String name, Consumer<Socket> serve) {
		new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve.accept(s), name).start();
				} catch (IOException e) {
					log(name + " accept: " + e);
				}
			}
		}, name + "-accept").start();
	}

	static void close(Socket s) {
		try {
			if (s != null)
				s.close();
		} catch (IOException e) {
			// Already closed.
		}
	}

	static synchronized void log(String msg) {
		System.out.println("[standin] " + msg);
	}
}
