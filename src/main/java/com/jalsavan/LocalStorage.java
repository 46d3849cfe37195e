package com.jalsavan;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.login.LoginManager;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's stored settings, session and caches: SharedPreferences behind App.contextOfApplication.
 * Every key starts with "prefs_" and is at least 11 characters long (Cache.games cuts keys at 11).
 * Cached games are stored under "prefs_game_" + gameId (Cache.games relies on that prefix).
 */
public class LocalStorage {

	private static final String PREFS_NAME = "jalsavan_prefs";

	private static final String LOCALE = "prefs_locale";
	private static final String LANGUAGE_BACKEND = "prefs_languageBackend";
	private static final String LANGUAGE_SPINNER = "prefs_languageSpinner";
	private static final String INITIAL_LANGUAGE_SETUP_DONE = "prefs_initialLanguageSetupDone";
	private static final String USER_LOGIN = "prefs_userLogin";
	private static final String TYPE = "prefs_userType";
	private static final String EMAIL = "prefs_userEmail";
	private static final String PASSWORD = "prefs_userPassword";
	private static final String USERNAME = "prefs_username";
	private static final String GENDER = "prefs_userGender";
	private static final String USER_ID = "prefs_userId";
	private static final String FB_ID = "prefs_userFbId";
	private static final String FB_TOKEN = "prefs_userFbToken";
	private static final String IS_PRO_USER = "prefs_isProUser";
	private static final String TOURNAMENT_MODE = "prefs_tournamentMode";
	private static final String OPT_IN_TERMS = "prefs_optInTerms";
	private static final String ACTIVE_GROUP = "prefs_activeGroup";
	private static final String ACTIVE_GAME = "prefs_activeGame";
	private static final String ACTIVE_CHAT = "prefs_activeChat";
	private static final String GAME_RUNNING = "prefs_gameRunning";
	private static final String INITIAL_PARAMETER = "prefs_initial_";
	private static final String ACCESSED = "prefs_accessed";
	private static final String GAME = "prefs_game_";
	private static final String LIST_VIEW_SIZE = "prefs_listViewSize_";
	private static final String LAST_CHAT_UPDATE = "prefs_lastChatUpdate_";
	private static final String ENABLED_SOUND = "prefs_enabledSound";
	private static final String ENABLED_NOTIFICATIONS = "prefs_enabledNotifications";
	private static final String BANNER_SS3 = "prefs_bannerSS3";
	private static final String BANNER_SS6 = "prefs_bannerSS6";
	private static final String NATIVE_SS3 = "prefs_nativeSS3";
	private static final String POLLFISH = "prefs_pollfish";
	private static final String AVATAR_ID = "prefs_avatarId";

	/** the initial parameters of the getApiDirectory reply that the screens read later (without "prefs_") */
	private static final String[] INITIAL_PARAMETERS = {
		"email_necessary", "terms_necessary", "fieldTextSS1NewUser", "fieldTextSS1ExistingUser" };

	/** values never shown by toString() */
	private static final String[] SECRET_KEYS = { PASSWORD, FB_TOKEN };

	public LocalStorage() {
	}

	private static SharedPreferences prefs() {
		return App.contextOfApplication.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static String getString(String key, String defaultValue) {
		return prefs().getString(key, defaultValue);
	}

	private static void putString(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	private static int getInt(String key, int defaultValue) {
		return prefs().getInt(key, defaultValue);
	}

	private static void putInt(String key, int value) {
		prefs().edit().putInt(key, value).apply();
	}

	private static boolean getBoolean(String key, boolean defaultValue) {
		return prefs().getBoolean(key, defaultValue);
	}

	private static void putBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	// ---- language

	/** @return the app's language ("en", "de", "el", "ru"), "empty" when not chosen yet */
	public static String getLocale() {
		return getString(LOCALE, "empty");
	}

	public static void setLocale(String locale) {
		putString(LOCALE, locale);
	}

	public static String getLanguageForBackend() {
		return getString(LANGUAGE_BACKEND, "en");
	}

	public static void setLanguageForBackend(String language) {
		putString(LANGUAGE_BACKEND, language);
	}

	/** @return the drawable id of the chosen language's flag */
	public static int getLanguageForSpinner() {
		return getInt(LANGUAGE_SPINNER, R.drawable.language_uk);
	}

	public static void setLanguageForSpinner(int drawableId) {
		putInt(LANGUAGE_SPINNER, drawableId);
	}

	public static boolean getInitialLanguageSetupDone() {
		return getBoolean(INITIAL_LANGUAGE_SETUP_DONE, false);
	}

	public static void setInitialLanguageSetupDone(boolean done) {
		putBoolean(INITIAL_LANGUAGE_SETUP_DONE, done);
	}

	// ---- session

	public static boolean getUserLogin() {
		return getBoolean(USER_LOGIN, false);
	}

	public static void setUserLogin(boolean login) {
		putBoolean(USER_LOGIN, login);
	}

	/** @return "email" or "fb" (Tools.USER_EMAIL / Tools.USER_FB), "" when nobody logged in */
	public static String getType() {
		return getString(TYPE, "");
	}

	/** Logs in an e-mail user: the password is kept only as its sha1 (WebApi.sha1Hash). */
	public static void setEmailLogin(String email, String sha1Password, String username, String gender) {
		prefs().edit()
			.putString(TYPE, Tools.USER_EMAIL)
			.putString(EMAIL, nonNull(email))
			.putString(PASSWORD, nonNull(sha1Password))
			.putString(USERNAME, nonNull(username))
			.putString(GENDER, nonNull(gender))
			.remove(FB_ID)
			.remove(FB_TOKEN)
			.putBoolean(USER_LOGIN, true)
			.apply();
	}

	/** Logs in a Facebook user. */
	public static void setFbLogin(String fbId, String email, String username, String gender, String fbToken) {
		prefs().edit()
			.putString(TYPE, Tools.USER_FB)
			.putString(FB_ID, nonNull(fbId))
			.putString(EMAIL, nonNull(email))
			.putString(USERNAME, nonNull(username))
			.putString(GENDER, nonNull(gender))
			.putString(FB_TOKEN, nonNull(fbToken))
			.remove(PASSWORD)
			.putBoolean(USER_LOGIN, true)
			.apply();
	}

	public static String getEmail() {
		return getString(EMAIL, "");
	}

	/** @return the sha1 of the e-mail user's password, "" if none */
	public static String getPassword() {
		return getString(PASSWORD, "");
	}

	public static String getFbId() {
		return getString(FB_ID, "");
	}

	public static String getFbToken() {
		return getString(FB_TOKEN, "");
	}

	public static String getUsername() {
		return getString(USERNAME, "");
	}

	public static String getGender() {
		return getString(GENDER, "");
	}

	public static void setGender(String gender) {
		putString(GENDER, nonNull(gender));
	}

	public static String getUserId() {
		return getString(USER_ID, "");
	}

	public static void setUserId(String userId) {
		putString(USER_ID, nonNull(userId));
	}

	public static int getIsProUser() {
		return getInt(IS_PRO_USER, 0);
	}

	public static void setIsProUser(int isPro) {
		putInt(IS_PRO_USER, isPro);
	}

	/** @return 0 none, 1 tournament, 2 tournament with the black background */
	public static int getTournamentMode() {
		return getInt(TOURNAMENT_MODE, 0);
	}

	public static void setTournamentMode(int mode) {
		putInt(TOURNAMENT_MODE, mode);
	}

	public static boolean getOptInTerms() {
		return getBoolean(OPT_IN_TERMS, false);
	}

	/** the user has accepted the terms */
	public static void setOptInTerms() {
		putBoolean(OPT_IN_TERMS, true);
	}

	public static int getActiveGroup() {
		return getInt(ACTIVE_GROUP, 1);
	}

	public static void setActiveGroup(int groupId) {
		putInt(ACTIVE_GROUP, groupId);
	}

	/** @return the id of the game on screen, "0" for none */
	public static String getActiveGame() {
		return getString(ACTIVE_GAME, "0");
	}

	public static void setActiveGame(String gameId) {
		putString(ACTIVE_GAME, gameId == null ? "0" : gameId);
	}

	/** @return the username of the chat on screen, "" for none */
	public static String getActiveChat() {
		return getString(ACTIVE_CHAT, "");
	}

	public static void setActiveChat(String username) {
		putString(ACTIVE_CHAT, nonNull(username));
	}

	public static boolean isGameRunning() {
		return getBoolean(GAME_RUNNING, false);
	}

	public static void setGameRunning(boolean running) {
		putBoolean(GAME_RUNNING, running);
	}

	// ---- initial parameters (getApiDirectory)

	/**
	 * Keeps the initial parameters of the getApiDirectory reply. The reply may name them with or without
	 * "prefs_" (email_necessary or prefs_email_necessary, ...); they are read back with the "prefs_" name.
	 */
	public static void setPrefsInitialParameters(JSONObject json) {
		if (json == null) return;
		SharedPreferences.Editor editor = prefs().edit();
		for (String name : INITIAL_PARAMETERS) {
			String value = null;
			if (json.has("prefs_" + name)) value = json.optString("prefs_" + name, "");
			else if (json.has(name)) value = json.optString(name, "");
			if (value != null) editor.putString(INITIAL_PARAMETER + name, value);
		}
		editor.apply();
	}

	/**
	 * @param key e.g. "prefs_email_necessary"
	 * @return the stored value, "" if none (never null)
	 */
	public static String getPrefsInitialParameter(String key) {
		String name = key.startsWith("prefs_") ? key.substring("prefs_".length()) : key;
		return getString(INITIAL_PARAMETER + name, "");
	}

	// ---- visit counters (the help overlays show on the first visits)

	private static int accessed(String screen) {
		String key = ACCESSED + screen;
		int count = getInt(key, 0) + 1;
		putInt(key, count);
		return count;
	}

	/** @return how often SS3 has been visited, this visit included */
	public static int accessedSS3() {
		return accessed("SS3");
	}

	public static int accessedSS4() {
		return accessed("SS4");
	}

	public static int accessedSS6() {
		return accessed("SS6");
	}

	// ---- caches

	public static void cacheGame(int gameId, JSONObject game) {
		if (game == null) return;
		putString(GAME + gameId, game.toString());
	}

	/** @return the cached game, null if none */
	public static JSONObject retrieveGame(int gameId) {
		return retrieveJSONObject(GAME + gameId);
	}

	public static void cacheJSONArray(JSONArray array, String key) {
		if (array == null) return;
		putString(key, array.toString());
	}

	/** @return the cached array, null if none */
	public static JSONArray retrieveJSONArray(String key) {
		String value;
		try {
			value = getString(key, null);
		} catch (ClassCastException e) {
			return null;
		}
		if (value == null) return null;
		try {
			return new JSONArray(value);
		} catch (JSONException e) {
			return null;
		}
	}

	public static void cacheJSONObject(JSONObject object, String key) {
		if (object == null) return;
		putString(key, object.toString());
	}

	/** @return the cached object, null if none */
	public static JSONObject retrieveJSONObject(String key) {
		String value;
		try {
			value = getString(key, null);
		} catch (ClassCastException e) {
			return null;
		}
		if (value == null) return null;
		try {
			return new JSONObject(value);
		} catch (JSONException e) {
			return null;
		}
	}

	/** stores the current time (milliseconds) under key */
	public static void cacheTime(String key) {
		prefs().edit().putLong(key, System.currentTimeMillis()).apply();
	}

	/** @return the time stored with cacheTime, 0 if none */
	public static long retrieveTime(String key) {
		try {
			return prefs().getLong(key, 0L);
		} catch (ClassCastException e) {
			return 0L;
		}
	}

	/** removes every stored key that starts with prefix (e.g. every "prefs_games_TimeMillis" + group) */
	public static void killTime(String prefix) {
		SharedPreferences preferences = prefs();
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : preferences.getAll().keySet()) {
			if (key.startsWith(prefix)) editor.remove(key);
		}
		editor.apply();
	}

	/** @return a modifiable copy of everything stored */
	public static Map<String, ?> getAllKeys() {
		return new HashMap<String, Object>(prefs().getAll());
	}

	public static void removeKeys(Map<String, ?> keys) {
		if (keys == null || keys.isEmpty()) return;
		SharedPreferences.Editor editor = prefs().edit();
		for (String key : keys.keySet()) {
			editor.remove(key);
		}
		editor.apply();
	}

	public static void removeKey(String key) {
		prefs().edit().remove(key).apply();
	}

	/** removes all stored values */
	public static void clear() {
		prefs().edit().clear().apply();
	}

	/** @return the height measured for caller's list with count rows, 0 if none */
	public static int getListViewSize(String caller, int count) {
		return getInt(LIST_VIEW_SIZE + caller + "_" + count, 0);
	}

	public static void setListViewSize(String caller, int count, int height) {
		putInt(LIST_VIEW_SIZE + caller + "_" + count, height);
	}

	/** @return the date of the last chat message loaded from user, "" if none */
	public static String getLastChatUpdate(String user) {
		return nonNull(getString(LAST_CHAT_UPDATE + user, ""));
	}

	public static void setLastChatUpdate(String user, String date) {
		putString(LAST_CHAT_UPDATE + user, nonNull(date));
	}

	// ---- settings

	public static boolean getEnabledSound() {
		return getBoolean(ENABLED_SOUND, true);
	}

	public static void setEnabledSound(boolean enabled) {
		putBoolean(ENABLED_SOUND, enabled);
	}

	public static boolean getEnabledNotifications() {
		return getBoolean(ENABLED_NOTIFICATIONS, true);
	}

	public static void setEnabledNotifications(boolean enabled) {
		putBoolean(ENABLED_NOTIFICATIONS, enabled);
	}

	// ---- ads

	/** @return the banner ad id for SS3, "0" for none */
	public static String getBannerSS3() {
		return getString(BANNER_SS3, "0");
	}

	public static void setBannerSS3(String adId) {
		putString(BANNER_SS3, adId == null ? "0" : adId);
	}

	public static String getBannerSS6() {
		return getString(BANNER_SS6, "0");
	}

	public static void setBannerSS6(String adId) {
		putString(BANNER_SS6, adId == null ? "0" : adId);
	}

	public static String getNativeSS3() {
		return getString(NATIVE_SS3, "0");
	}

	public static void setNativeSS3(String adId) {
		putString(NATIVE_SS3, adId == null ? "0" : adId);
	}

	public static void setPollfish(int showPollfish) {
		putInt(POLLFISH, showPollfish);
	}

	/** @return the user's avatar id (a number, >= 100 when known; it is written into JSON unquoted) */
	public static String getAvatarId() {
		return getString(AVATAR_ID, "100");
	}

	public static void setAvatarId(String avatarId) {
		putString(AVATAR_ID, avatarId);
	}

	// ---- Facebook

	/** Logs out of Facebook and forgets the Facebook identity. */
	public static void callFacebookLogout(Context context) {
		try {
			LoginManager.getInstance().logOut();
		} catch (Exception e) {
			e.printStackTrace();
		}
		prefs().edit().remove(FB_ID).remove(FB_TOKEN).apply();
	}

	/** @return every stored value, sorted by key (the password hash and the Facebook token masked) */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("LocalStorage{");
		boolean first = true;
		for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(prefs().getAll()).entrySet()) {
			if (!first) sb.append(", ");
			first = false;
			sb.append(entry.getKey()).append('=');
			boolean secret = false;
			for (String key : SECRET_KEYS) if (key.equals(entry.getKey())) secret = true;
			Object value = entry.getValue();
			sb.append(secret && value != null && value.toString().length() > 0 ? "***" : String.valueOf(value));
		}
		return sb.append('}').toString();
	}
}
