/* Stand-in for the game's server (JalsaVan), test helper: sends requests to a running server over HTTP the way the
 * app does (WebApi's query string with the session fields, encrypted with com.jalsavan.util.ApiCrypter, GET
 * <base>api.php?q=<hex>) and decrypts the reply. As(player) sends the session fields the app would send for that
 * player; the player's password is only known to the server as its sha1, which is what the app sends too. */
package server;

import com.jalsavan.util.ApiCrypter;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApiClient {

	private final String baseUrl;

	/** @param baseUrl e.g. GameServer.baseUrl() */
	public ApiClient(String baseUrl) {
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
	}

	/** the session fields WebApi adds for a logged-in player */
	public static Map<String, String> session(Player p) {
		Map<String, String> s = new LinkedHashMap<String, String>();
		s.put("userId", p.isFacebook() ? "" : p.userId());
		s.put("username", p.username);
		s.put("type", p.isFacebook() ? "fb" : "email");
		s.put("email", p.email);
		s.put("password", p.passwordSha1 == null ? "" : p.passwordSha1);
		s.put("fbId", p.isFacebook() ? p.fbId : "");
		s.put("fbToken", p.isFacebook() && p.fbToken != null ? p.fbToken : "");
		s.put("lang", p.language);
		s.put("group", String.valueOf(p.activeGroup));
		s.put("version", "0");
		return s;
	}

	/** @return the request fields: action, the call's own key/value pairs, then the session fields (own ones win) */
	public static Map<String, String> fields(Player p, String action, String... keyValues) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("action", action);
		for (int i = 0; i + 1 < keyValues.length; i += 2) fields.put(keyValues[i], keyValues[i + 1]);
		if (p != null) for (Map.Entry<String, String> e : session(p).entrySet()) fields.putIfAbsent(e.getKey(), e.getValue());
		return fields;
	}

	public static String query(Map<String, String> fields) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			if (sb.length() > 0) sb.append('&');
			sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		}
		return sb.toString();
	}

	/** sends a request as player p (null: with no session fields, as before login) */
	public JSONObject as(Player p, String action, String... keyValues) throws IOException {
		return send(fields(p, action, keyValues));
	}

	/** sends the fields, encrypted, and returns the decrypted reply */
	public JSONObject send(Map<String, String> fields) throws IOException {
		String url = baseUrl + "api.php?q=" + new ApiCrypter().encrypt(query(fields));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode() + " for " + fields.get("action"));
			String hex = read(c.getInputStream());
			return new JSONObject(new String(new ApiCrypter().decrypt(hex), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("bad reply to " + fields.get("action") + ": " + e, e);
		} finally {
			c.disconnect();
		}
	}

	static String read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
