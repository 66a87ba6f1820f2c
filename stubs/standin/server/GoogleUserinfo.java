/*
 * Stand-in for Google's OAuth2 userinfo endpoint,
 * https://www.googleapis.com/oauth2/v1/userinfo?access_token=<token>, as the phone uses it to
 * check a tablet's "login GPLUS:<token>" (com.elsalin.core.phone.SmsInfoServer). Tokens issued by
 * the GoogleAuthUtil stand-in get 200 and a JSON object with the person id they were issued for;
 * any other token gets 401. SmsInfoServer takes the id from the line holding "id": (the text
 * between the first and last double quote after it, which must not follow the colon directly), so
 * the id has a line of its own.
 */
package standin.server;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

final class GoogleUserinfo {
	private GoogleUserinfo() {
	}

	static void start(javax.net.ssl.SSLContext tls, InetAddress addr, int port) throws IOException {
		StandInServers.serveHttps(tls, addr, port, "/oauth2/v1/userinfo", GoogleUserinfo::handle);
		StandInServers.log("userinfo on " + addr.getHostAddress() + ":" + port);
	}

	private static void handle(HttpExchange ex) throws IOException {
		String token = null;
		String query = ex.getRequestURI().getRawQuery();
		for (String kv : query == null ? new String[0] : query.split("&"))
			if (kv.startsWith("access_token="))
				token = URLDecoder.decode(kv.substring(13), StandardCharsets.UTF_8);
		String id = GoogleAuthUtil.personIdOfToken(token);
		int code = id == null ? 401 : 200;
		String body = id == null
				? "{\n \"error\": {\n  \"code\": 401,\n  \"message\": \"Invalid Credentials\"\n }\n}\n"
				: "{\n \"id\": \"" + id + "\",\n \"link\": \"https://plus.google.com/" + id + "\"\n}\n";
		StandInServers.log("userinfo " + code + (id == null ? "" : " id " + id));
		StandInServers.reply(ex, code, "application/json", body);
	}
}
