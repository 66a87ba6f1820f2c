/*
 * Stand-in for the maker's log upload endpoint, https://logs.example/upload.cgi, as
 * com.melviza.common.DataLogger's Uploader uses it: "POST upload.cgi?ts=<ms>&mac=<mac>&t0=<t0>
 * &subdir=<dir>" with a text body, where a 2xx answer makes the device delete its file. Each
 * upload's body is stored as <uploads>/<subdir>/<ts>.log and answered 200. A subdir or ts that is
 * missing or not a plain name (letters, digits, '-', '_', '.', but neither "." nor anything with
 * "..") gets 400, one that can't be stored 500, another path 404, another method 405.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

final class LogUploads {
	private LogUploads() {
	}

	static void start(SSLContext tls, InetAddress addr, int port, Path uploads) throws IOException {
		StandInServers.serveHttps(tls, addr, port, "/", ex -> handle(ex, uploads));
		StandInServers.log("log uploads on " + addr.getHostAddress() + ":" + port + ", into " + uploads);
	}

	private static void handle(HttpExchange ex, Path uploads) throws IOException {
		try (ex) {
			if (!ex.getRequestURI().getPath().equals("/upload.cgi")) {
				reply(ex, 404, "Not found");
				return;
			}
			if (!ex.getRequestMethod().equals("POST")) {
				ex.getResponseHeaders().set("Allow", "POST");
				reply(ex, 405, "Method not allowed");
				return;
			}
			Map<String, String> params = new HashMap<>();
			String query = ex.getRequestURI().getRawQuery();
			for (String kv : query == null ? new String[0] : query.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					params.putIfAbsent(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
			String subdir = params.get("subdir"), ts = params.get("ts");
			if (!plainName(subdir) || !plainName(ts)) {
				reply(ex, 400, "subdir and ts must be plain names");
				return;
			}
			byte[] body;
			try (InputStream in = ex.getRequestBody()) {
				body = in.readAllBytes();
			}
			Path dir = uploads.resolve(subdir);
			try {
				Files.createDirectories(dir);
				Files.write(dir.resolve(ts + ".log"), body);
			} catch (IOException e) {
				reply(ex, 500, "Cannot store the upload");
				return;
			}
			StandInServers.log("upload " + subdir + "/" + ts + ".log (" + body.length + " bytes)");
			reply(ex, 200, "Ok");
		}
	}

	private static boolean plainName(String name) {
		return name != null && name.matches("[A-Za-z0-9._-]+") && !name.equals(".") && !name.contains("..");
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		StandInServers.reply(ex, code, "text/plain", text + "\n");
	}
}
