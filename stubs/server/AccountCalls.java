/* Stand-in for the game's server (JalsaVan): start, login, sign-up, password and terms calls (SplashScreenActivity,
 * PreSS0Activity, MainActivity, SS2UsernameActivity, SS17PersonalTerms/SS17Terms). The synchronous ones
 * (getUsernameType*, checkEmailExists, newUser*, sendNewPassword) are read with getString/getInt by MainActivity and
 * SS2 without validateJSON, so they always carry exists/showMsgBox/msg; a refused sign-up says success "0". */
package server;

import com.jalsavan.WebApi;

import org.json.JSONObject;

final class AccountCalls {

	private AccountCalls() {
	}

	static void register(Api api) {
		api.publicCall("getApiDirectory", AccountCalls::getApiDirectory);
		api.publicCall("checkCachedLoginDataValidEmail", AccountCalls::checkCachedLogin);
		api.publicCall("checkCachedLoginValidFacebook", AccountCalls::checkCachedLogin);
		api.publicCall("getUsernameTypeEmail", AccountCalls::getUsernameTypeEmail);
		api.publicCall("getUsernameTypeFb", AccountCalls::getUsernameTypeFb);
		api.publicCall("checkEmailExists", AccountCalls::checkEmailExists);
		api.publicCall("newUserEmailType", AccountCalls::newUserEmailType);
		api.publicCall("newUserFbType", AccountCalls::newUserFbType);
		api.publicCall("sendNewPassword", AccountCalls::sendNewPassword);
		api.call("termsShown", AccountCalls::termsShown);
		api.call("termsAccepted", AccountCalls::termsAccepted);
	}

	/** the login fields every login reply carries (read by the login screens and Ads.setStorageParameter) */
	static JSONObject loginFields(JSONObject reply, Player p, Settings settings) {
		boolean ads = settings.adsFor(p);
		return Json.put(reply, "loginSuccess", "1", "username", p.username, "userId", p.userId(),
				"gender", p.gender, "avatarId", p.avatarId(), "isPro", p.pro ? 1 : 0,
				"tournamentMode", p.tournamentMode,
				"showTerms", settings.termsNecessary && !p.termsAccepted ? 1 : 0,
				"showBannerSs3", ads ? "1" : "0", "adidSs3", ads ? settings.adidBannerSs3 : "0",
				"showBannerSs6", ads ? "1" : "0", "adidSs6", ads ? settings.adidBannerSs6 : "0",
				"showNativeSs3", ads ? "1" : "0", "adidNativeSs3", ads ? settings.adidNativeSs3 : "0",
				"showPollfish", ads && settings.pollfish ? 1 : 0);
	}

	private static JSONObject getApiDirectory(Request r) {
		Settings s = r.settings();
		boolean upgrade = r.getInt("version", 0) < s.minVersion;
		return Json.ok("apiDirectory", s.apiDirectory, "needToUpgrade", upgrade ? 1 : 0,
				"reviewLink", s.reviewLink, "msgReview", upgrade ? s.upgradeText : "",
				"prefs_email_necessary", s.emailNecessary ? "1" : "0",
				"prefs_terms_necessary", s.termsNecessary ? "1" : "0",
				"prefs_fieldTextSS1NewUser", s.fieldTextNewUser,
				"prefs_fieldTextSS1ExistingUser", s.fieldTextExistingUser);
	}

	/** the stored login of either kind: loginSuccess "0" (with success 1: the screens then clear it) when wrong */
	private static JSONObject checkCachedLogin(Request r) {
		boolean facebook = "checkCachedLoginValidFacebook".equals(r.get("action"));
		Player p = r.player;
		if (p == null || p.isFacebook() != facebook) return Json.ok("loginSuccess", "0");
		return loginFields(Json.ok(), p, r.settings());
	}

	/** login with e-mail (or the username, when the e-mail is not necessary) and the password's sha1 */
	private static JSONObject getUsernameTypeEmail(Request r) {
		String login = r.get("email");
		Player p = r.state.playerByEmail(login);
		if (p == null && !r.settings().emailNecessary) p = r.state.playerByUsername(login);
		if (p == null)
			return Json.message("There is no player with this e-mail address. Please register first.",
					"exists", "0", "loginSuccess", "0");
		if (p.passwordSha1 == null)
			return Json.message("This account signs in with Facebook.", "exists", "1", "loginSuccess", "0");
		if (!p.passwordSha1.equalsIgnoreCase(r.get("password")))
			return Json.message("Wrong password.", "exists", "1", "loginSuccess", "0");
		p.lastSeen = r.now;
		return loginFields(Json.ok("exists", "1"), p, r.settings());
	}

	/** login with Facebook: the token of this login becomes the player's credential (no Facebook to ask here) */
	private static JSONObject getUsernameTypeFb(Request r) {
		Player p = r.state.playerByFbId(r.get("fbId"));
		if (p == null) return Json.ok("exists", "0");
		p.fbToken = r.get("fbToken");
		p.lastSeen = r.now;
		return loginFields(Json.ok("exists", "1"), p, r.settings());
	}

	private static JSONObject checkEmailExists(Request r) {
		if (r.state.playerByEmail(r.get("email")) != null)
			return Json.message("This e-mail address is already registered. Please log in.", "exists", "1");
		return Json.ok("exists", "0");
	}

	private static JSONObject refused(String msg, String suggestedUsername) {
		return Json.obj("success", "0", "showMsgBox", 1, "msg", msg, "suggestedUsername", suggestedUsername);
	}

	private static String gender(String g) {
		String lower = g == null ? "" : g.trim().toLowerCase();
		if (lower.equals("male") || lower.equals("m")) return "male";
		if (lower.equals("female") || lower.equals("f")) return "female";
		return "";
	}

	private static JSONObject newUserEmailType(Request r) {
		String email = r.get("email");
		String username = r.get("username");
		if (email.isEmpty() && r.settings().emailNecessary) return refused("Please enter your e-mail address.", "");
		if (r.state.playerByEmail(email) != null)
			return refused("This e-mail address is already registered. Please log in.", "");
		if (r.get("password").isEmpty()) return refused("Please choose a password.", "");
		String problem = r.state.usernameProblem(username);
		if (problem != null) return refused(problem, r.state.suggestUsername(username));
		Player p = r.state.newPlayer(username, gender(r.get("gender")));
		p.email = email;
		p.passwordSha1 = r.get("password").toLowerCase();
		p.lastSeen = r.now;
		return loginFields(Json.ok(), p, r.settings());
	}

	private static JSONObject newUserFbType(Request r) {
		String fbId = r.get("fbId");
		String username = r.get("username");
		if (fbId.isEmpty()) return refused("The Facebook login did not work. Please try again.", "");
		if (r.state.playerByFbId(fbId) != null)
			return refused("This Facebook account is already registered. Please log in.", "");
		String problem = r.state.usernameProblem(username);
		if (problem != null) return refused(problem, r.state.suggestUsername(username));
		Player p = r.state.newPlayer(username, gender(r.get("gender")));
		p.fbId = fbId;
		p.fbToken = r.get("fbToken");
		p.fbUsername = r.get("fbUsername");
		p.fullName = r.get("fullname");
		String email = r.get("email");
		if (r.state.playerByEmail(email) == null) p.email = email;  // an e-mail already registered stays with its owner
		p.lastSeen = r.now;
		return loginFields(Json.ok(), p, r.settings());
	}

	private static JSONObject sendNewPassword(Request r) {
		String email = r.get("email");
		Player p = r.state.playerByEmail(email);
		if (p == null) return Json.message("There is no player with the e-mail address " + email + ".");
		if (p.passwordSha1 == null) return Json.message("This account signs in with Facebook: it has no password.");
		String alphabet = "abcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder password = new StringBuilder();
		for (int i = 0; i < 8; i++) password.append(alphabet.charAt(r.state.random.nextInt(alphabet.length())));
		p.passwordSha1 = WebApi.sha1Hash(password.toString());
		r.state.sendMail(p.email, "Your new JalsaVan password",
				"Hello " + p.username + ",\n\nyour new JalsaVan password is: " + password + "\n");
		return Json.message("We have sent a new password to " + p.email + ".");
	}

	private static JSONObject termsShown(Request r) {
		r.player.termsShown++;
		return Json.ok();
	}

	private static JSONObject termsAccepted(Request r) {
		r.player.termsAccepted = true;
		return Json.ok("showTerms", 0);
	}
}
