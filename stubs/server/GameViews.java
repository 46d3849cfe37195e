/* Stand-in for the game's server (JalsaVan): a game as one player sees it, in the JSON shapes the app reads:
 * the games list entry (SS3, Cache.cacheGamefromGames), the game reply (SS6 loadGame/displayGame, SS8 after
 * sendAnswers, Cache.game) and the questions (SS7 -> SS8, SS8, SS6 -> SS13). The viewer sees the opponent's answers
 * of a round only once he has played it himself (or the game is over); the opponent's score counts those only. */
package server;

import org.json.JSONObject;

final class GameViews {

	private GameViews() {
	}

	static String state(Game g, Player viewer) {
		return g.finished ? "finished" : g.turn() == viewer ? "user" : "opponent";
	}

	/** the last round whose opponent answers the viewer may see */
	static int visibleRounds(Game g, Player viewer) {
		if (g.finished) return Game.ROUNDS;
		int r = 0;
		while (r < Game.ROUNDS && g.played(viewer, r + 1)) r++;
		return r;
	}

	static Object chatCount(int n) {
		return n > 9 ? "9plus" : n;
	}

	/** a short result from the viewer's side: "won", "lost", "draw", "gave up" or "" while running */
	private static String outcome(Game g, Player viewer) {
		if (!g.finished) return "";
		if (g.gaveUp == viewer) return "gave up";
		return g.winner == null ? "draw" : g.winner == viewer ? "won" : "lost";
	}

	static JSONObject listEntry(Request r, Game g, Player viewer) {
		Player opp = g.opponentOf(viewer);
		int su = g.score(viewer), so = g.score(opp, visibleRounds(g, viewer));
		String text;
		if (!g.finished) {
			text = g.turn() == viewer ? "Your turn - round " + g.currentRound() : "Waiting for " + opp.username;
		} else {
			String o = outcome(g, viewer);
			if (o.equals("gave up")) text = "You gave up";
			else if (g.gaveUp == opp) text = opp.username + " gave up";
			else if (o.equals("won")) text = "You won " + su + " - " + so;
			else if (o.equals("lost")) text = "You lost " + su + " - " + so;
			else text = "Draw " + su + " - " + so;
		}
		return Json.obj("gameId", g.id, "groupId", g.groupId, "state", state(g, viewer),
				"chatMessages", chatCount(r.api.unreadChat.unread(viewer, opp)),
				"avatarIdOpponent", opp.avatarId(), "avatarBadgeIdOpponent", opp.badge(r.now, r.settings()),
				"opponentProfilePic", opp.profilePic, "opponentUsername", opp.username, "boxText", text);
	}

	/** the reply carrying a game (getGameASync, cancelGameASync, sendAnswers, getOpenGameWhereMyTurn) */
	static JSONObject gameReply(Request r, Game g, Player viewer) {
		Player opp = g.opponentOf(viewer);
		return Json.ok("activateChatButton", r.api.has("getChatASync") ? 1 : 0,
				"chatMessages", chatCount(r.api.unreadChat.unread(viewer, opp)),
				"msgReview", "", "reviewLink", "", "adid", r.settings().interstitialFor(viewer),
				"game", game(r, g, viewer));
	}

	static JSONObject game(Request r, Game g, Player viewer) {
		Player opp = g.opponentOf(viewer);
		int visible = visibleRounds(g, viewer);
		int su = g.score(viewer), so = g.score(opp, visible);
		String o = outcome(g, viewer);
		String whoWon = !g.finished ? "" : g.winner == null ? "draw" : g.winner == viewer ? "user" : "opponent";
		String resultText = "";
		if (o.equals("gave up")) resultText = "You gave up. " + opp.username + " wins.";
		else if (g.finished && g.gaveUp == opp) resultText = opp.username + " gave up. You win!";
		else if (o.equals("won")) resultText = "You won " + su + " - " + so + " against " + opp.username + "!";
		else if (o.equals("lost")) resultText = opp.username + " won " + so + " - " + su + ".";
		else if (o.equals("draw")) resultText = "A draw: " + su + " - " + so + ".";
		boolean showResult = g.finished && g.resultSeenBy.add(viewer.id);

		String boxUser, boxOpponent;
		if (g.finished) {
			boxUser = o.equals("gave up") ? "Gave up" : o.equals("won") ? "Won" : o.equals("lost") ? "Lost" : "Draw";
			String oo = outcome(g, opp);
			boxOpponent = oo.equals("gave up") ? "Gave up" : oo.equals("won") ? "Won" : oo.equals("lost") ? "Lost" : "Draw";
		} else if (g.turn() == viewer) {
			boxUser = "Your turn";
			boxOpponent = "Waiting for you";
		} else {
			boxUser = "Waiting for " + opp.username;
			boxOpponent = "Their turn";
		}

		JSONObject game = Json.obj("gameId", g.id, "groupId", g.groupId, "state", state(g, viewer),
				"showResult", showResult ? 1 : 0, "whoWon", whoWon, "resultText", resultText,
				"avatarIdUser", viewer.avatarId(), "avatarBadgeIdUser", viewer.badge(r.now, r.settings()),
				"userProfilePic", viewer.profilePic,
				"avatarIdOpponent", opp.avatarId(), "avatarBadgeIdOpponent", opp.badge(r.now, r.settings()),
				"opponentProfilePic", opp.profilePic, "opponentUsername", opp.username,
				"boxTextUser", boxUser, "boxTextOpponent", boxOpponent,
				"isOpponentFriend", viewer.friends.contains(opp.id) ? 1 : 0,
				"whichRoundToPlay", Math.min(g.currentRound(), Game.ROUNDS),
				"scoreUser", su, "scoreOpponent", so);
		for (int round = 1; round <= Game.ROUNDS; round++) {
			int[] user = new int[Game.QUESTIONS], opponent = new int[Game.QUESTIONS];
			for (int q = 1; q <= Game.QUESTIONS; q++) {
				user[q - 1] = g.point(viewer, round, q);
				opponent[q - 1] = round <= visible ? g.point(opp, round, q) : 9;
			}
			Json.put(game, "round" + round,
					Json.obj("user", user, "opponent", opponent, "categoryId", g.round(round).category1));
		}
		return game;
	}

	/** the four questions of a round (q1..q4) with the opponent's answers as far as he has played */
	static JSONObject questions(Request r, Game g, Player viewer, int round) {
		JSONObject questions = new JSONObject();
		int[] opponentAnswers = g.answers(g.opponentOf(viewer), round);
		Game.RoundQuestion[] list = g.round(round).questions;
		for (int i = 0; i < list.length; i++) {
			JSONObject q = question(list[i]);
			Json.put(q, "opponentAnswer", opponentAnswers == null ? 0 : opponentAnswers[i],
					"secondsToAnswer", r.settings().secondsToAnswer);
			Json.put(questions, "q" + (i + 1), q);
		}
		return questions;
	}

	static JSONObject question(Game.RoundQuestion rq) {
		return Json.obj("questionId", rq.question.id, "questionStr", rq.question.text,
				"answer1str", rq.answerAt(1), "answer2str", rq.answerAt(2),
				"answer3str", rq.answerAt(3), "answer4str", rq.answerAt(4),
				"correctAnswer", String.valueOf(rq.correctPosition()), "categoryId", rq.question.categoryId);
	}
}
