package com.jalsavan;

import android.content.Context;

import com.jalsavan.util.ApiCrypter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The server's API: one method per server call.
 *
 * A request is a URL query string: "action=&lt;method name&gt;", then the call's own fields, then the session
 * fields (userId, username, type, email, password, fbId, fbToken, lang, group, version; a call's own field wins
 * over a session field of the same name), every value URL-encoded as UTF-8. Most methods return that request
 * for AsyncApiCall.execute; those returning a JSONObject send it at once (WebInterface.executeWeb).
 * On the wire the request is encrypted (util.ApiCrypter) into
 * baseUrl() + apiDirectory + "api.php?q=" + hex; the server answers with the hex of the encrypted JSON.
 */
public class WebApi {

	/** the server address: Java system property jalsavan.server */
	public static final String SERVER_PROPERTY = "jalsavan.server";
	public static final String DEFAULT_SERVER = "https://api.trivia.example/v4.0/";

	/** a path under baseUrl() for api.php, set from the getApiDirectory reply ("" = the base itself) */
	private static String apiDirectory = "";

	/** @return the server's base URL, always ending in "/" */
	public static String baseUrl() {
		String url = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
		if (url == null || url.trim().isEmpty()) url = DEFAULT_SERVER;
		url = url.trim();
		return url.endsWith("/") ? url : url + "/";
	}

	/** @return the address that carries request, encrypted */
	public static String encryptedUrl(String request) {
		return baseUrl() + apiDirectory + "api.php?q=" + new ApiCrypter().encrypt(request);
	}

	/** keeps the "apiDirectory" of the getApiDirectory reply (a path under baseUrl(), "" by default) */
	public static void setApiDirectory(JSONObject json) {
		String directory = json == null ? "" : json.optString("apiDirectory", "");
		while (directory.startsWith("/")) directory = directory.substring(1);
		if (!directory.isEmpty() && !directory.endsWith("/")) directory = directory + "/";
		apiDirectory = directory;
	}

	/** @return the lowercase hex SHA-1 of the UTF-8 bytes of text */
	public static String sha1Hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-1 not available", e);
		}
	}

	/** @return the address of a user's uploaded profile picture (for Picasso; not encrypted) */
	public static String getPicAvatar(String pic) {
		return baseUrl() + "avatar.php?u=" + encode(pic);
	}

	// ---- request building

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** for the values the callers URL-encode themselves: back to plain text, so request() encodes them once */
	private static String decoded(String encoded) {
		try {
			return encoded == null ? "" : URLDecoder.decode(encoded, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			return encoded;
		}
	}

	/**
	 * @param action the call's name
	 * @param keyValues the call's own fields: key, value, key, value, ...
	 * @return "action=..&key=value..." followed by the session fields
	 */
	private static String request(String action, String... keyValues) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) fields.put(keyValues[i], keyValues[i + 1]);
		Map<String, String> session = new LinkedHashMap<String, String>();
		session.put("userId", LocalStorage.getUserId());
		session.put("username", LocalStorage.getUsername());
		session.put("type", LocalStorage.getType());
		session.put("email", LocalStorage.getEmail());
		session.put("password", LocalStorage.getPassword());
		session.put("fbId", LocalStorage.getFbId());
		session.put("fbToken", LocalStorage.getFbToken());
		session.put("lang", LocalStorage.getLanguageForBackend());
		session.put("group", String.valueOf(LocalStorage.getActiveGroup()));
		session.put("version", String.valueOf(App.VERSION_ID));
		for (Map.Entry<String, String> entry : session.entrySet()) {
			if (!fields.containsKey(entry.getKey())) fields.put(entry.getKey(), entry.getValue());
		}
		StringBuilder sb = new StringBuilder("action=").append(encode(action));
		for (Map.Entry<String, String> entry : fields.entrySet()) {
			sb.append('&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
		}
		return sb.toString();
	}

	/** @return the (decoded) value of key in a query fragment such as "&type=viber", "" if absent */
	private static String fragmentValue(String fragment, String key) {
		if (fragment == null) return "";
		for (String pair : fragment.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && decoded(pair.substring(0, eq)).equals(key)) return decoded(pair.substring(eq + 1));
		}
		return "";
	}

	// ---- start, login and account

	public static String getApiDirectory() { return request("getApiDirectory"); }

	public static String checkCachedLoginDataValidEmail(Context context) { return request("checkCachedLoginDataValidEmail"); }

	public static String checkCachedLoginValidFacebook(Context context) { return request("checkCachedLoginValidFacebook"); }

	/** password: the plain password, sent as its sha1 */
	public static JSONObject getUsernameTypeEmail(Context context, String email, String password) { return WebInterface.executeWeb(request("getUsernameTypeEmail", "email", email, "password", sha1Hash(password))); }

	public static JSONObject getUsernameTypeFb(Context context, String fbId, String fbToken) { return WebInterface.executeWeb(request("getUsernameTypeFb", "fbId", fbId, "fbToken", fbToken)); }

	public static JSONObject checkEmailExists(Context context, String email) { return WebInterface.executeWeb(request("checkEmailExists", "email", email)); }

	/** password: the plain password, sent as its sha1 */
	public static JSONObject newUserEmailType(Context context, String email, String password, String username, String gender) { return WebInterface.executeWeb(request("newUserEmailType", "email", email, "password", sha1Hash(password), "username", username, "gender", gender)); }

	/** fullname comes URL-encoded from the caller */
	public static JSONObject newUserFbType(Context context, String email, String fbId, String username, String fbUsername, String gender, String fullname, String timezone, String locale, String ageMin, String ageMax, String fbToken) { return WebInterface.executeWeb(request("newUserFbType", "email", email, "fbId", fbId, "username", username, "fbUsername", fbUsername, "gender", gender, "fullname", decoded(fullname), "timezone", timezone, "locale", locale, "ageMin", ageMin, "ageMax", ageMax, "fbToken", fbToken)); }

	public static JSONObject sendNewPassword(String email) { return WebInterface.executeWeb(request("sendNewPassword", "email", email)); }

	public static String termsShown(Context context) { return request("termsShown"); }

	public static String termsAccepted(Context context) { return request("termsAccepted"); }

	public static String changeLanguage(String language) { return request("changeLanguage", "language", language); }

	/** text comes URL-encoded from the caller */
	public static String sendFeedbackMessage(String text) { return request("sendFeedbackMessage", "text", decoded(text)); }

	public static String blockUserASync(String username) { return request("blockUserASync", "opponent", username); }

	// ---- groups, deep links, review box

	public static String getMyGroups() { return request("getMyGroups"); }

	public static String joinGroup(int groupId) { return request("joinGroup", "groupId", String.valueOf(groupId)); }

	public static String leaveGroup(int groupId) { return request("leaveGroup", "groupId", String.valueOf(groupId)); }

	public static String handleReviewBoxResponse(String type) { return request("handleReviewBoxResponse", "reviewType", type); }

	public static String handleDeepLinkClick(String campaignId) { return request("handleDeepLinkClick", "cid", campaignId); }

	// ---- shop

	public static String getInAppProducts() { return request("getInAppProducts"); }

	public static String registerInAppPurchase(String purchaseData, String signature) { return request("registerInAppPurchase", "purchaseData", purchaseData, "signature", signature); }

	public static String deniedInAppPurchase(String sku, String info) { return request("deniedInAppPurchase", "sku", sku, "info", info); }

	public static String handlePromoCode(String promoCode) { return request("handlePromoCode", "promoCode", promoCode); }

	// ---- games and players

	public static String getGames() { return request("getGames"); }

	public static JSONObject startNewRandomGame() { return WebInterface.executeWeb(request("startNewRandomGame")); }

	public static String startNewGameAgainstPlayerASync(String username) { return request("startNewGameAgainstPlayerASync", "opponent", username); }

	public static String getFriends() { return request("getFriends"); }

	public static String getPlayersOnline(int fromLevel, int toLevel) { return request("getPlayersOnline", "from", String.valueOf(fromLevel), "to", String.valueOf(toLevel)); }

	public static String getFBUsers() { return request("getFBUsers"); }

	public static String addFriendASync(String username) { return request("addFriendASync", "opponent", username); }

	public static String deleteFriendASync(String username) { return request("deleteFriendASync", "opponent", username); }

	public static JSONObject deleteFriend(String username) { return WebInterface.executeWeb(request("deleteFriend", "opponent", username)); }

	/** typeFragment: the callers pass "&type=viber", "&type=whatsapp" or "&type=fbAndroid"; sent as inviteType */
	public static JSONObject getInviteText(String typeFragment) { return WebInterface.executeWeb(request("getInviteText", "inviteType", fragmentValue(typeFragment, "type"))); }

	public static String getGameASync(String gameId) { return request("getGameASync", "gameId", gameId); }

	public static String getOpenGameWhereMyTurn(String gameId) { return request("getOpenGameWhereMyTurn", "gameId", gameId); }

	public static String cancelGameASync(String gameId) { return request("cancelGameASync", "gameId", gameId); }

	public static String getCategoriesASync(String gameId) { return request("getCategoriesASync", "gameId", gameId); }

	public static String chooseCategories(String gameId, int categoryId1, int categoryId2) { return request("chooseCategories", "gameId", gameId, "categoryId1", String.valueOf(categoryId1), "categoryId2", String.valueOf(categoryId2)); }

	public static String getQuestions(String gameId, String round) { return request("getQuestions", "gameId", gameId, "round", round); }

	public static String getQuestion(String gameId, int round, int number) { return request("getQuestion", "gameId", gameId, "round", String.valueOf(round), "number", String.valueOf(number)); }

	public static String sendAnswers(String gameId, String round, String answer1, String answer2, String answer3, String answer4) { return request("sendAnswers", "gameId", gameId, "round", round, "answer1", answer1, "answer2", answer2, "answer3", answer3, "answer4", answer4); }

	/** text comes URL-encoded from the caller */
	public static String reportQuestion(String text, int questionId) { return request("reportQuestion", "text", decoded(text), "questionId", String.valueOf(questionId)); }

	// ---- chat

	public static String getChatASync(String username) { return request("getChatASync", "opponent", username); }

	public static String getChatFromTimeASync(String username, String date) { return request("getChatFromTimeASync", "opponent", username, "date", date); }

	/** text comes URL-encoded from the caller */
	public static String postChatASync(String username, String text, String gameId) { return request("postChatASync", "opponent", username, "text", decoded(text), "gameId", gameId); }

	public static String deleteChatHistory(String username) { return request("deleteChatHistory", "opponent", username); }

	public static String getChatPartners() { return request("getChatPartners"); }

	// ---- suggested questions

	public static String showSubmitQuestion() { return request("showSubmitQuestion"); }

	/** the texts come URL-encoded from the caller */
	public static String submitQuestion(String answerRight, String answerWrong1, String answerWrong2, String answerWrong3, String question, int categoryId) { return request("submitQuestion", "answerRight", decoded(answerRight), "answerWrong1", decoded(answerWrong1), "answerWrong2", decoded(answerWrong2), "answerWrong3", decoded(answerWrong3), "question", decoded(question), "categoryId", String.valueOf(categoryId)); }

	// ---- statistics

	public static String getStatsMain() { return request("getStatsMain"); }

	public static String getStatsWeek() { return request("getStatsWeek"); }

	public static String getStatsAllTime() { return request("getStatsAllTime"); }

	public static String getStatsQuestions() { return request("getStatsQuestions"); }

	public static String getStatsCategories() { return request("getStatsCategories"); }

	public static String getStatsOpponents() { return request("getStatsOpponents"); }

	public static String getChallenges() { return request("getChallenges"); }

	// ---- competition and tournaments

	public static String getTournamentScreenInfo() { return request("getTournamentScreenInfo"); }

	public static String sendPinForTournament(String pin) { return request("sendPinForTournament", "pin", pin); }

	public static String getTournaments() { return request("getTournaments"); }

	public static String getTournamentInfo(int tournamentId) { return request("getTournamentInfo", "tournamentId", String.valueOf(tournamentId)); }

	public static String getInitiateTournament(int tournamentId) { return request("getInitiateTournament", "tournamentId", String.valueOf(tournamentId)); }

	public static String get1TournamentQuestion(int tournamentId, int round) { return request("get1TournamentQuestion", "tournamentId", String.valueOf(tournamentId), "round", String.valueOf(round)); }

	public static String send1TournamentAnswer(int tournamentId, int round, int answer, double seconds) { return request("send1TournamentAnswer", "tournamentId", String.valueOf(tournamentId), "round", String.valueOf(round), "answer", String.valueOf(answer), "seconds", String.valueOf(seconds)); }

	public static String getTournamentResults(int tournamentId) { return request("getTournamentResults", "tournamentId", String.valueOf(tournamentId)); }
}
