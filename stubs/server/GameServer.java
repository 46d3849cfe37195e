/* Stand-in for the game's server (JalsaVan): a plain HTTP server on 127.0.0.1 (an ephemeral port) that keeps its
 * players, groups and games in memory (State) and answers every call of the app from that state and the request.
 * Under the prefix /v4.0/ (baseUrl(), as the real address) it serves
 *   checkinternet.html         "1" (WebInterface.hasInternetConnection)
 *   api.php?q=<hex>            the encrypted API (Api; also under Settings.apiDirectory when that is set)
 *   avatar.php?u=<name>        a player's profile picture (a small PNG), 404 when there is none.
 * Point the app at it with the system property jalsavan.server = baseUrl(). Tests set up the state with the helpers
 * below and play the other player's turns through call(...) (the same dispatch as HTTP) */
package server;

import com.jalsavan.WebApi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameServer {

	public static final String PREFIX = "/v4.0/";

	private final State state;
	private final Api api;
	private final ShopCalls shop;
	private HttpServer http;
	private ExecutorService executor;

	public GameServer() {
		this(new State());
	}

	public GameServer(State state) {
		this.state = state;
		this.api = new Api(state);
		AccountCalls.register(api);
		GroupCalls.register(api);
		GameCalls.register(api);
		PlayerCalls.register(api);
		ChatCalls.register(api);
		shop = ShopCalls.register(api);
		StatsCalls.register(api);
		TournamentCalls.register(api);
		SettingsCalls.register(api);
	}

	// ---- running

	public synchronized GameServer start() throws IOException {
		if (http != null) return this;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "jalsavan-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext(PREFIX, this::serve);
		http.start();
		return this;
	}

	public synchronized void stop() {
		if (http == null) return;
		http.stop(0);
		executor.shutdownNow();
		http = null;
		executor = null;
	}

	private synchronized int port() {
		if (http == null) throw new IllegalStateException("the server is not started");
		return http.getAddress().getPort();
	}

	/** @return "http://127.0.0.1:<port>/v4.0/" */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + PREFIX;
	}

	public State state() {
		return state;
	}

	public Api api() {
		return api;
	}

	public Settings settings() {
		return state.settings;
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
			Map<String, String> query = Api.parseQuery(exchange.getRequestURI().getRawQuery());
			String apiDirectory = state.settings.apiDirectory;
			if (path.equals("checkinternet.html")) {
				send(exchange, 200, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("api.php") || (!apiDirectory.isEmpty() && path.equals(directory(apiDirectory) + "api.php"))) {
				String reply;
				try {
					reply = api.handleEncrypted(query.getOrDefault("q", ""));
				} catch (Exception e) {
					System.err.println("[server] " + e);
					e.printStackTrace();
					send(exchange, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
					return;
				}
				if (reply == null) send(exchange, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
				else send(exchange, 200, "text/plain", reply.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("avatar.php")) {
				byte[] png = picture(query.getOrDefault("u", ""));
				if (png == null) send(exchange, 404, "text/plain", "no picture".getBytes(StandardCharsets.UTF_8));
				else send(exchange, 200, "image/png", png);
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	private static String directory(String d) {
		while (d.startsWith("/")) d = d.substring(1);
		return d.endsWith("/") ? d : d + "/";
	}

	/** @return the picture of the player whose profilePic (or, if he has one, username) is name; null if none */
	private byte[] picture(String name) {
		synchronized (state) {
			for (Player p : state.players.values())
				if (!p.profilePic.isEmpty() && (p.profilePic.equals(name) || p.username.equalsIgnoreCase(name)))
					return Png.picture(p.profilePic);
			return null;
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// ---- setting up the state (tests and the host)

	/** an e-mail player (password given in plain; the server keeps its sha1), member of the standard group */
	public Player addPlayer(String email, String plainPassword, String username, String gender) {
		synchronized (state) {
			if (state.playerByUsername(username) != null) throw new IllegalArgumentException("taken: " + username);
			Player p = state.newPlayer(username, gender);
			p.email = email == null ? "" : email;
			p.passwordSha1 = WebApi.sha1Hash(plainPassword);
			return p;
		}
	}

	/** a Facebook player: fbToken is the token his requests must carry (the stand-in Facebook's is "local-token-<id>") */
	public Player addFbPlayer(String fbId, String fbToken, String username, String gender, String email) {
		synchronized (state) {
			if (state.playerByUsername(username) != null) throw new IllegalArgumentException("taken: " + username);
			Player p = state.newPlayer(username, gender);
			p.fbId = fbId;
			p.fbToken = fbToken;
			p.email = email == null ? "" : email;
			return p;
		}
	}

	/** @return the player (username regardless of case), null if unknown */
	public Player player(String username) {
		synchronized (state) {
			return state.playerByUsername(username);
		}
	}

	private Player known(String username) {
		Player p = player(username);
		if (p == null) throw new IllegalArgumentException("no player " + username);
		return p;
	}

	public void setPro(String username, boolean pro) {
		synchronized (state) {
			known(username).pro = pro;
		}
	}

	public void setPoints(String username, int points) {
		synchronized (state) {
			known(username).points = points;
		}
	}

	public void setTermsAccepted(String username, boolean accepted) {
		synchronized (state) {
			known(username).termsAccepted = accepted;
		}
	}

	/** gives the player a profile picture (served by avatar.php under his username) or takes it away */
	public void setProfilePic(String username, boolean has) {
		synchronized (state) {
			Player p = known(username);
			p.profilePic = has ? p.username : "";
		}
	}

	public void addFriend(String username, String friendUsername) {
		synchronized (state) {
			known(username).friends.add(known(friendUsername).id);
		}
	}

	public void block(String username, String blockedUsername) {
		synchronized (state) {
			known(username).blocked.add(known(blockedUsername).id);
		}
	}

	/** marks the player as online now (as if he had just made a request) */
	public void seen(String username) {
		synchronized (state) {
			known(username).lastSeen = state.now();
		}
	}

	/** adds (or replaces) a group with the given topics; they need questions to be offered */
	public Group addGroup(int id, String name, boolean leavable, int... categoryIds) {
		synchronized (state) {
			Group g = state.addGroup(id, name, leavable);
			for (int c : categoryIds) g.categoryIds.add(c);
			for (Player p : state.players.values()) if (p.groups.contains(id)) p.groupsChanged = true;
			return g;
		}
	}

	/** makes the player a member of the group behind the app's back (getGames then says needReload) */
	public void addToGroup(String username, int groupId) {
		synchronized (state) {
			if (state.group(groupId) == null) throw new IllegalArgumentException("no group " + groupId);
			Player p = known(username);
			p.groups.add(groupId);
			p.groupsChanged = true;
		}
	}

	public QuestionBank.Category addCategory(int id, String name) {
		synchronized (state) {
			return state.bank.addCategory(id, name);
		}
	}

	/** @return the new question's id */
	public int addQuestion(int categoryId, String question, String right, String wrong1, String wrong2, String wrong3) {
		synchronized (state) {
			return state.bank.add(categoryId, question, right, wrong1, wrong2, wrong3).id;
		}
	}

	public Game game(int gameId) {
		synchronized (state) {
			return state.games.get(gameId);
		}
	}

	/** the player's games, newest first */
	public List<Game> games(String username) {
		synchronized (state) {
			return new ArrayList<Game>(state.gamesOf(known(username)));
		}
	}

	/** the last mail the server sent to the address (sendNewPassword), null if none */
	public State.Mail lastMail(String email) {
		synchronized (state) {
			return state.lastMailTo(email);
		}
	}

	public List<State.Report> reports() {
		synchronized (state) {
			return new ArrayList<State.Report>(state.reports);
		}
	}

	public List<State.Feedback> feedback() {
		synchronized (state) {
			return new ArrayList<State.Feedback>(state.feedback);
		}
	}

	public List<State.Suggestion> suggestions() {
		synchronized (state) {
			return new ArrayList<State.Suggestion>(state.suggestions);
		}
	}

	// ---- the shop, the review box and deep links (ShopCalls)

	/** puts the product on the shop's tile slot (1-3), instead of the one there */
	public void addProduct(String idGoogle, int slot) {
		synchronized (state) {
			shop.products.put(slot, idGoogle);
		}
	}

	/** the skus of the purchases registered for the player */
	public List<String> purchases(String username) {
		synchronized (state) {
			return ShopCalls.of(shop.purchases, known(username));
		}
	}

	/** the skus of the purchases the app did not start for the player (deniedInAppPurchase) */
	public List<String> deniedPurchases(String username) {
		synchronized (state) {
			return ShopCalls.of(shop.denied, known(username));
		}
	}

	/** the types the player answered review boxes with (handleReviewBoxResponse) */
	public List<String> reviewBoxAnswers(String username) {
		synchronized (state) {
			return ShopCalls.of(shop.reviewAnswers, known(username));
		}
	}

	/** the campaigns of the deep links the player followed (handleDeepLinkClick) */
	public List<String> deepLinkClicks(String username) {
		synchronized (state) {
			return ShopCalls.of(shop.deepLinkClicks, known(username));
		}
	}

	/**
	 * A review box for the player's next successful reply: its text and link (reviewLink: a web address,
	 * internal://makeApiCall, internal://deepLinking or internal://buyProd).
	 * @param keyValues further fields: yesText, noText, type, reviewProdIdGoogle, the deep link's l, s, g, t and
	 *                  campaignName
	 */
	public void reviewBox(String username, String text, String link, String... keyValues) {
		synchronized (state) {
			JSONObject box = Json.obj("showMsgReviewBox", 1, "msgReview", text, "reviewLink", link);
			for (int i = 0; i + 1 < keyValues.length; i += 2) Json.put(box, keyValues[i], keyValues[i + 1]);
			shop.reviewBoxes.put(known(username), box);
		}
	}

	// ---- acting as a player

	/**
	 * Makes a call as the player, through the same dispatch as the HTTP requests (the session fields are the ones
	 * the app sends for him).
	 * @param keyValues the call's own fields: key, value, key, value, ...
	 */
	public JSONObject call(String username, String action, String... keyValues) {
		Player p = known(username);
		try {
			return api.handle(fields(p, action, keyValues));
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(action + " failed on the server", e);
		}
	}

	/** the call's own fields, then the session fields the app sends for the player */
	private static Map<String, String> fields(Player p, String action, String... keyValues) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("action", action);
		for (int i = 0; i + 1 < keyValues.length; i += 2) fields.put(keyValues[i], keyValues[i + 1]);
		fields.putIfAbsent("userId", p.isFacebook() ? "" : p.userId());
		fields.putIfAbsent("username", p.username);
		fields.putIfAbsent("type", p.isFacebook() ? "fb" : "email");
		fields.putIfAbsent("email", p.email);
		fields.putIfAbsent("password", p.passwordSha1 == null ? "" : p.passwordSha1);
		fields.putIfAbsent("fbId", p.isFacebook() ? p.fbId : "");
		fields.putIfAbsent("fbToken", p.isFacebook() && p.fbToken != null ? p.fbToken : "");
		fields.putIfAbsent("lang", p.language);
		fields.putIfAbsent("group", String.valueOf(p.activeGroup));
		fields.putIfAbsent("version", "0");
		return fields;
	}

	/** starts a game of username against opponent (in username's active group); @return its id */
	public int startGame(String username, String opponent) {
		JSONObject reply = call(username, "startNewGameAgainstPlayerASync", "opponent", opponent);
		int gameId = reply.optInt("gameId", 0);
		if (gameId <= 0) throw new IllegalStateException("no game: " + reply.optString("msg"));
		return gameId;
	}

	/**
	 * Plays the player's turn in a game: chooses the first two offered topics if the round has none yet, then
	 * answers the round's four questions, the first rightAnswers of them right and the others wrong.
	 * @return the sendAnswers reply (the game as the player sees it)
	 */
	public JSONObject playTurn(String username, int gameId, int rightAnswers) {
		String id = String.valueOf(gameId);
		JSONObject game = call(username, "getGameASync", "gameId", id).optJSONObject("game");
		if (game == null || !"user".equals(game.optString("state")))
			throw new IllegalStateException("not " + username + "'s turn in game " + gameId);
		String round = game.optString("whichRoundToPlay");
		JSONObject questions;
		if (game.optJSONObject("round" + round).optInt("categoryId") == 0) {
			JSONArray offered = call(username, "getCategoriesASync", "gameId", id).optJSONArray("categoryIds");
			questions = call(username, "chooseCategories", "gameId", id, "categoryId1", offered.optString(0),
					"categoryId2", offered.optString(1)).optJSONObject("questions");
		} else {
			questions = call(username, "getQuestions", "gameId", id, "round", round).optJSONObject("questions");
		}
		String[] answers = new String[4];
		for (int i = 0; i < 4; i++) {
			int correct = Integer.parseInt(questions.optJSONObject("q" + (i + 1)).optString("correctAnswer"));
			answers[i] = String.valueOf(i < rightAnswers ? correct : correct % 4 + 1);
		}
		return call(username, "sendAnswers", "gameId", id, "round", round, "answer1", answers[0],
				"answer2", answers[1], "answer3", answers[2], "answer4", answers[3]);
	}
}
