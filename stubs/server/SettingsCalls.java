/* Stand-in for the game's server (JalsaVan): the settings screen's calls (SS10: language, blocking a player,
 * feedback) and suggesting a question (SS14). The app names the languages usa, deu, gre and ru; the server keeps
 * them as the app's backend languages en, de, el, ru (Player.language). A blocked player can no longer start a game
 * with the player who blocked him (State.blockedEitherWay). Feedback and suggested questions are kept in the State
 * (feedback, suggestions) for the team to read. */
package server;

import org.json.JSONObject;

final class SettingsCalls {

	private static final String[][] LANGUAGES = { { "usa", "en" }, { "deu", "de" }, { "gre", "el" }, { "ru", "ru" } };

	private SettingsCalls() {
	}

	static void register(Api api) {
		api.call("changeLanguage", SettingsCalls::changeLanguage);
		api.call("blockUserASync", SettingsCalls::blockUser);
		api.call("sendFeedbackMessage", SettingsCalls::sendFeedback);
		api.call("showSubmitQuestion", r -> Json.ok());
		api.call("submitQuestion", SettingsCalls::submitQuestion);
	}

	private static JSONObject changeLanguage(Request r) {
		for (String[] language : LANGUAGES) {
			if (language[0].equals(r.get("language"))) {
				r.player.language = language[1];
				return Json.ok("language", language[1]);
			}
		}
		return Json.message("This language is not available.");
	}

	private static JSONObject blockUser(Request r) {
		Player other = r.state.playerByUsername(r.get("opponent"));
		if (other == null) return Json.message("There is no player called " + r.get("opponent") + ".");
		if (other == r.player) return Json.message("You can't block yourself.");
		r.player.blocked.add(other.id);
		return Json.message(other.username + " is blocked.");
	}

	private static JSONObject sendFeedback(Request r) {
		if (r.get("text").isEmpty()) return Json.message("Please write a message.");
		r.state.feedback.add(new State.Feedback(r.player, r.get("text")));
		return Json.message("Thank you for your message!");
	}

	private static JSONObject submitQuestion(Request r) {
		int categoryId = r.getInt("categoryId", 0);
		if (r.state.bank.category(categoryId) == null) return Json.message("Please choose a category.");
		String[] fields = { "question", "answerRight", "answerWrong1", "answerWrong2", "answerWrong3" };
		for (String field : fields) if (r.get(field).isEmpty()) return Json.message("Please fill in every field.");
		r.state.suggestions.add(new State.Suggestion(r.player, categoryId, r.get("question"), r.get("answerRight"),
				r.get("answerWrong1"), r.get("answerWrong2"), r.get("answerWrong3")));
		return Json.message("Thank you! We will review your question.");
	}
}
