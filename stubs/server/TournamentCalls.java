/* Stand-in for the game's server (JalsaVan): the competition (SS18: its texts and links ship here; a player takes
 * part by registering the PIN of his competition card) and the tournaments (TournamentsList, TournamentInfo,
 * TournamentQuestion, TournamentResults; rules and the shipped tournaments: see Tournament). A request that does not
 * fit the tournament's state is answered with success 1 and a message (success 0 would log the player out). The
 * games list's tournament badge counts the running tournaments the player has not finished. */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class TournamentCalls {

	static final String COMPETITION = "https://jalsavan.example/competition";
	/** milliseconds the app shows the checked answer before it asks for the next question */
	static final int DELAY = 1500;

	private TournamentCalls() {
	}

	static void register(Api api) {
		if (api.state.tournaments.isEmpty()) Tournament.ship(api.state);
		api.tournamentBadges = me -> {
			int n = 0;
			for (Tournament t : api.state.tournaments.values())
				if (t.running(api.state.now()) && (t.entry(me) == null || !t.entry(me).done())) n++;
			return n;
		};
		api.call("getTournamentScreenInfo", TournamentCalls::getTournamentScreenInfo);
		api.call("sendPinForTournament", TournamentCalls::sendPinForTournament);
		api.call("getTournaments", TournamentCalls::getTournaments);
		api.call("getTournamentInfo", TournamentCalls::getTournamentInfo);
		api.call("getInitiateTournament", TournamentCalls::getInitiateTournament);
		api.call("get1TournamentQuestion", TournamentCalls::get1TournamentQuestion);
		api.call("send1TournamentAnswer", TournamentCalls::send1TournamentAnswer);
		api.call("getTournamentResults", TournamentCalls::getTournamentResults);
	}

	// ---- the competition

	private static JSONObject getTournamentScreenInfo(Request r) {
		String pin = r.player.competitionPin;
		return Json.ok("showRegister", pin.isEmpty() ? 1 : 0,
				"textTournament", "Take part in the JalsaVan competition and win great prizes!\\n"
						+ "\\bullet Register with the PIN on your competition card.\\n"
						+ "\\bullet Play your games as usual: every rating point counts.\\n"
						+ "\\bullet The best players of the month win.",
				"textRegister", "Enter the PIN from your competition card:",
				"textStatus", pin.isEmpty() ? "You are not registered for the competition yet."
						: "You are registered for the competition with the PIN " + pin + ".",
				"textTerms", "By taking part you accept the <a href=\"" + COMPETITION + "/terms\">terms of the competition</a>.",
				"linkMore", COMPETITION, "linkStats", COMPETITION + "/ranking", "linkTerms", COMPETITION + "/terms");
	}

	private static JSONObject sendPinForTournament(Request r) {
		if (r.get("pin").isEmpty()) return Json.message("Please enter your PIN.");
		r.player.competitionPin = r.get("pin");
		return Json.message("Your PIN is registered. Good luck!");
	}

	// ---- the tournaments

	private static Tournament tournament(Request r) {
		return r.state.tournaments.get(r.getInt("tournamentId", 0));
	}

	private static JSONObject noTournament() {
		return Json.message("This tournament does not exist.");
	}

	/** running ones first, then those to come, then those over */
	private static JSONObject getTournaments(Request r) {
		List<Tournament> list = new ArrayList<Tournament>(r.state.tournaments.values());
		list.sort((x, y) -> order(x, r.now) != order(y, r.now) ? order(x, r.now) - order(y, r.now) : Long.compare(x.start, y.start));
		JSONArray info = new JSONArray();
		for (Tournament t : list) {
			Tournament.Entry e = t.entry(r.player);
			String label;
			int color;
			if (t.phase(r.now) == 0 && (e == null || !e.done())) {
				label = "Ends " + Tournament.date(t.end);
				color = 1;
			} else if (t.phase(r.now) == 0) {
				label = "Played: place " + t.rank(r.player);
				color = 0;
			} else if (t.phase(r.now) < 0) {
				label = "Starts " + Tournament.date(t.start);
				color = 0;
			} else {
				label = "Ended";
				color = -1;
			}
			info.put(Json.obj("name", t.name, "id", t.id, "label", label, "colorCode", color));
		}
		return Json.ok("tournamentsInfo", info);
	}

	private static int order(Tournament t, long now) {
		return t.phase(now) == 0 ? 0 : t.phase(now) < 0 ? 1 : 2;
	}

	/** round: 1 not joined yet (or nothing answered), -2 not started yet, -1 over or all answered, else the next one */
	private static JSONObject getTournamentInfo(Request r) {
		Tournament t = tournament(r);
		if (t == null) return noTournament();
		Tournament.Entry e = t.entry(r.player);
		int round = t.phase(r.now) < 0 ? -2 : t.phase(r.now) > 0 || (e != null && e.done()) ? -1 : e == null ? 1 : e.nextRound();
		JSONObject info = Json.obj("tournamentName", t.name, "id", t.id, "numberOfQuestions", t.questions.size(),
				"entryFee", t.entryFee, "prize", t.prize, "players", String.valueOf(t.entries.size()),
				"winners", String.valueOf(t.winners), "termsLink", t.termsLink, "imageLocation", "",
				"dateStart", Tournament.date(t.start), "dateEnd", Tournament.date(t.end));
		return Json.ok("round", round, "tournamentInfo", info);
	}

	private static JSONObject getInitiateTournament(Request r) {
		Tournament t = tournament(r);
		if (t == null) return noTournament();
		if (!t.running(r.now)) return Json.message("This tournament is not open.");
		t.join(r.player);
		return Json.ok();
	}

	/** the entrant's next question, whatever round was asked for (the app takes the round from the reply) */
	private static JSONObject get1TournamentQuestion(Request r) {
		Tournament t = tournament(r);
		if (t == null) return noTournament();
		Tournament.Entry e = t.entry(r.player);
		if (!t.running(r.now)) return Json.message("This tournament is not open.");
		if (e == null) return Json.message("Please join the tournament first.");
		if (e.done()) return Json.message("You have answered all the questions of this tournament.");
		e.served = e.nextRound();
		Game.RoundQuestion q = t.questions.get(e.served - 1);
		return Json.ok("questionInfo", Json.obj("round", e.served, "questionStr", q.question.text,
				"answer1str", q.answerAt(1), "answer2str", q.answerAt(2), "answer3str", q.answerAt(3),
				"answer4str", q.answerAt(4), "secondsToAnswer", t.secondsToAnswer));
	}

	/**
	 * Takes the answer (1-4; anything else is time up) to the question handed out last; the time is the app's, kept
	 * within 0 and the time to answer. An answer to a question already answered changes nothing.
	 */
	private static JSONObject send1TournamentAnswer(Request r) {
		Tournament t = tournament(r);
		if (t == null) return noTournament();
		Tournament.Entry e = t.entry(r.player);
		int round = r.getInt("round", 0);
		if (e == null) return Json.message("Please join the tournament first.", "nextRound", -1);
		if (round < 1 || round > t.questions.size() || (round > e.answers.size() && round != e.served))
			return Json.message("Please answer the questions in order.", "nextRound", -1);
		if (round > e.answers.size()) {
			if (!t.running(r.now)) return Json.message("This tournament is over.", "nextRound", -1);
			int answer = r.getInt("answer", Game.TIME_UP);
			double seconds;
			try {
				seconds = Double.parseDouble(r.get("seconds"));
			} catch (NumberFormatException x) {
				seconds = t.secondsToAnswer;
			}
			if (answer < 1 || answer > 4) {
				answer = Game.TIME_UP;
				seconds = t.secondsToAnswer;
			}
			e.answers.add(answer);
			e.seconds.add(Math.max(0, Math.min(t.secondsToAnswer, seconds)));
			e.served = 0;
		}
		return Json.ok("noCorrectAnswer", t.questions.get(round - 1).correctPosition(), "delay", DELAY,
				"nextRound", round < t.questions.size() ? round + 1 : -1);
	}

	private static JSONObject getTournamentResults(Request r) {
		Tournament t = tournament(r);
		if (t == null) return noTournament();
		Tournament.Entry mine = t.entry(r.player);
		List<Tournament.Entry> board = t.leaderboard();
		JSONArray leaderboard = new JSONArray();
		for (int i = 0; i < board.size(); i++) {
			Player p = board.get(i).player;
			leaderboard.put(Json.obj("u", p.username, "r", String.valueOf(i + 1), "pts", String.valueOf(board.get(i).score()),
					"a", p.avatarId(), "b", p.badge(r.now, r.settings())));
		}
		int rank = t.rank(r.player);
		return Json.ok("totalCorrectAnswers", mine == null ? "0" : mine.correct() + " of " + t.questions.size(),
				"totalTime", String.format(Locale.ENGLISH, "%.1f s", mine == null ? 0.0 : mine.time()),
				"score", String.valueOf(mine == null ? 0 : mine.score()),
				"ranking", rank == 0 ? "-" : rank + " of " + board.size(), "leaderboard", leaderboard);
	}
}
