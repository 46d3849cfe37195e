/* Stand-in for the game's server (JalsaVan): the API behind api.php. A request is the query string WebApi builds
 * ("action=<call>&<the call's fields>&<session fields>", UTF-8 URL-encoded), encrypted with the app's scheme
 * (com.jalsavan.util.ApiCrypter, passphrase from the system property jalsavan.apiKey); the reply is the encrypted
 * JSON. Each area (AccountCalls, GroupCalls, GameCalls, PlayerCalls, ...) registers its calls here; a call is
 * public (login and sign-up: it may use the player the session fields name, if any) or needs a logged-in player:
 * the session fields must name a player and carry his credential (the password sha1 of an e-mail player; the fbId
 * and the token of his last Facebook login for a Facebook player, whose userId the app may not know), otherwise the
 * reply is {"success":0} and the app logs out. Unknown actions get {"success":0} too. Requests are handled one at a
 * time, under the State's lock. */
package server;

import com.jalsavan.util.ApiCrypter;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;

public class Api {

	public interface Handler {
		JSONObject handle(Request request) throws Exception;
	}

	/** unread chat messages to me from one player (from == null: from everybody) */
	public interface ChatCounter {
		int unread(Player me, Player from);
	}

	public final State state;
	private final Map<String, Handler> publicCalls = new HashMap<String, Handler>();
	private final Map<String, Handler> calls = new HashMap<String, Handler>();

	/** badges the games list and games show; the chat and tournament areas replace these when they are added */
	public ChatCounter unreadChat = (me, from) -> 0;
	public ToIntFunction<Player> tournamentBadges = me -> 0;
	/** adds to the games list's reply (GameCalls.getGames) what the player is due besides it (ShopCalls: a pending review box) */
	public BiConsumer<Player, JSONObject> due = (me, reply) -> { };

	/** when true, every request and reply is printed */
	public boolean log = Boolean.getBoolean("jalsavan.server.log");

	public Api(State state) {
		this.state = state;
	}

	/** registers a call that needs a logged-in player */
	public void call(String action, Handler handler) {
		calls.put(action, handler);
	}

	/** registers a call anybody may make (start, login, sign-up) */
	public void publicCall(String action, Handler handler) {
		publicCalls.put(action, handler);
	}

	public boolean has(String action) {
		return calls.containsKey(action) || publicCalls.containsKey(action);
	}

	/**
	 * @param params the decoded request fields
	 * @return the reply
	 * @throws Exception when a call fails on the server's side (the HTTP side answers 500)
	 */
	public JSONObject handle(Map<String, String> params) throws Exception {
		synchronized (state) {
			String action = params.get("action");
			Handler handler = action == null ? null : publicCalls.get(action);
			boolean open = handler != null;
			if (handler == null && action != null) handler = calls.get(action);
			Player player = handler == null ? null : authenticate(params);
			JSONObject reply;
			if (handler == null || (!open && player == null)) {
				reply = Json.fail();
			} else {
				if (player != null) player.lastSeen = state.now();
				reply = handler.handle(new Request(this, params, player));
			}
			if (log) System.out.println("[server] " + params + "\n[server] -> " + reply);
			return reply;
		}
	}

	/** @return the player the session fields name with a matching credential, or null */
	public Player authenticate(Map<String, String> params) {
		String type = field(params, "type");
		String fbId = field(params, "fbId");
		String password = field(params, "password");
		if ("fb".equals(type) || (!"email".equals(type) && password.isEmpty() && !fbId.isEmpty())) {
			Player p = state.playerByFbId(fbId);
			String token = field(params, "fbToken");
			return p != null && token.equals(p.fbToken == null ? "" : p.fbToken) ? p : null;
		}
		String userId = field(params, "userId");
		Player p = userId.isEmpty() ? state.playerByEmail(field(params, "email")) : state.playerById(userId);
		return p != null && p.passwordSha1 != null && !password.isEmpty() && p.passwordSha1.equalsIgnoreCase(password)
				? p : null;
	}

	/**
	 * @param hex the encrypted request (the q of api.php)
	 * @return the encrypted reply, null when the request does not decrypt
	 * @throws Exception when the call fails on the server's side
	 */
	public String handleEncrypted(String hex) throws Exception {
		String query;
		try {
			query = new String(new ApiCrypter().decrypt(hex), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
		return new ApiCrypter().encrypt(handle(parseQuery(query)).toString());
	}

	private static String field(Map<String, String> params, String key) {
		String value = params.get(key);
		return value == null ? "" : value.trim();
	}

	/** @return the fields of a URL query string (UTF-8, URL-decoded; the first of a repeated key wins) */
	public static Map<String, String> parseQuery(String query) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (query == null) return fields;
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (!fields.containsKey(key)) fields.put(key, value);
		}
		return fields;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}
}
