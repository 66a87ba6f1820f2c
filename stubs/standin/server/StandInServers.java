/*
 * Stand-in for four outside servers the app reaches, run as one plain-Java program in its own
 * process:
 *  - the maker's cloud relay at dt<N>.msghost.example:443, N = 0..9 (CloudRelay),
 *  - Google's OAuth2 userinfo endpoint, https://www.googleapis.com/oauth2/v1/userinfo
 *    (GoogleUserinfo),
 *  - the maker's log upload endpoint, https://logs.example/upload.cgi (LogUploads), and
 *  - the maker's web intermediary at dwg-m0<N>.relay.example:443, N = 0..9 (WebIntermediary),
 *    with a plain-TCP port on 127.0.0.1 standing in for browsers (nc 127.0.0.1 8023).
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;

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

		Set<InetAddress> relayAddrs = new LinkedHashSet<>();
		for (int n = 0; n < 10; n++)
			relayAddrs.add(address(hosts, "dt" + n + ".msghost.example"));
		CloudRelay relay = new CloudRelay();
		for (InetAddress a : relayAddrs)
			relay.listen(tls.getServerSocketFactory(), a, Integer.parseInt(opts.get("--relay-port")));
		GoogleUserinfo.start(tls, address(hosts, "www.googleapis.com"),
				Integer.parseInt(opts.get("--userinfo-port")));
		LogUploads.start(tls, address(hosts, "logs.example"), Integer.parseInt(opts.get("--logs-port")),
				Path.of(opts.get("--uploads")));

		Set<InetAddress> webAddrs = new LinkedHashSet<>();
		for (int n = 0; n < 10; n++)
			webAddrs.add(address(hosts, "dwg-m0" + n + ".relay.example"));
		WebIntermediary web = new WebIntermediary();
		for (InetAddress a : webAddrs)
			web.listenForPhones(tls.getServerSocketFactory(), a, Integer.parseInt(opts.get("--intermediary-port")));
		web.listenForBrowsers(InetAddress.getByName("127.0.0.1"), Integer.parseInt(opts.get("--web-port")));
		log("ready");
	}

	/** Name to address, as the JDK reads a hosts file: address, then names; '#' starts a comment. */
	static Map<String, InetAddress> readHosts(Path file) throws IOException {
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

	static synchronized void log(String msg) {
		System.out.println("[standin] " + msg);
	}
}
