/* Stand-in for the game's server (JalsaVan): the games (SS3 list, SS4/SS5/SS6/SS11 new games, SS6 running game,
 * SS7 topics, SS8 questions and answers, SS13 question result and report). Game rules: see Game. A request that
 * does not fit the game's state (not your turn, topics not offered, ...) is answered with success 1 and a message,
 * never with success 0 (that would log the player out); the screens then fall back to the game or games screen. */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

final class GameCalls {

	private GameCalls() {
	}

	static void register(Api api) {
		api.call("getGames", GameCalls::getGames);
		api.call("startNewRandomGame", GameCalls::startNewRandomGame);
		api.call("startNewGameAgainstPlayerASync", GameCalls::startNewGameAgainstPlayer);
		api.call("getGameASync", GameCalls::getGame);
		api.call("getOpenGameWhereMyTurn", GameCalls::getOpenGameWhereMyTurn);
		api.call("cancelGameASync", GameCalls::cancelGame);
		api.call("getCategoriesASync", GameCalls::getCategories);
		api.call("chooseCategories", GameCalls::chooseCategories);
		api.call("getQuestions", GameCalls::getQuestions);
		api.call("getQuestion", GameCalls::getQuestion);
		api.call("sendAnswers", GameCalls::sendAnswers);
		api.call("reportQuestion", GameCalls::reportQuestion);
	}

	// ---- the games list

	private static JSONObject getGames(Request r) {
		Player me = r.player;
		int groupId = r.state.groupFor(me, r.get("group"));
		me.activeGroup = groupId;
		List<Game> mine = r.state.gamesOf(me);
		List<Game> yourTurn = new ArrayList<Game>(), theirTurn = new ArrayList<Game>(), finished = new ArrayList<Game>();
		JSONObject noGamesYourTurn = new JSONObject();
		for (Group g : r.state.groupsOf(me)) Json.put(noGamesYourTurn, String.valueOf(g.id), 0);
		for (Game g : mine) {
			if (g.turn() == me && noGamesYourTurn.has(String.valueOf(g.groupId)))
				Json.put(noGamesYourTurn, String.valueOf(g.groupId), noGamesYourTurn.optInt(String.valueOf(g.groupId)) + 1);
			if (g.groupId != groupId) continue;
			if (g.finished) finished.add(g);
			else if (g.turn() == me) yourTurn.add(g);
			else theirTurn.add(g);
		}
		finished.sort((x, y) -> Long.compare(y.updated, x.updated));
		JSONArray running = new JSONArray(), done = new JSONArray();
		for (Game g : yourTurn) running.put(GameViews.listEntry(r, g, me));
		for (Game g : theirTurn) running.put(GameViews.listEntry(r, g, me));
		for (int i = 0; i < finished.size() && i < r.settings().finishedGamesListed; i++)
			done.put(GameViews.listEntry(r, finished.get(i), me));
		JSONObject reply = Json.ok("needReload", me.groupsChanged ? 1 : 0, "groupId", groupId,
				"noGamesYourTurn", noGamesYourTurn,
				"showChatScreen", on(r.settings().chatScreen, r.api.has("getChatPartners")) ? "1" : "0",
				"showTournamentScreen", on(r.settings().tournamentScreen, r.api.has("getTournaments")) ? "1" : "0",
				"showNativeAdBool", r.settings().adsFor(me) ? "1" : "0",
				"tournamentBadges", r.api.tournamentBadges.applyAsInt(me),
				"chatBadges", r.api.unreadChat.unread(me, null),
				"adid", r.settings().interstitialFor(me),
				"running", running, "finished", done);
		r.api.due.accept(me, reply);
		return reply;
	}

	private static boolean on(Boolean setting, boolean fallback) {
		return setting != null ? setting : fallback;
	}

	// ---- new games

	/** the reply of a new game: its id and the topics of round 1 (SS4, SS5, SS6, SS11) */
	private static JSONObject newGame(Request r, Player opponent, int groupId, boolean random) {
		Game g = r.state.newGame(r.player, opponent, groupId, random);
		return Json.ok("gameId", g.id, "categoryIds", offer(r, g, 1), "opponentUsername", opponent.username,
				"avatarIdOpponent", opponent.avatarId());
	}

	private static JSONObject startNewRandomGame(Request r) {
		Player me = r.player;
		int groupId = r.state.groupFor(me, r.get("group"));
		List<Player> candidates = new ArrayList<Player>(), best = new ArrayList<Player>();
		for (Player p : r.state.players.values())
			if (p != me && p.groups.contains(groupId) && !r.state.blockedEitherWay(me, p)) candidates.add(p);
		if (candidates.isEmpty()) return Json.message("No opponent is free right now. Please try again later.");
		// rather somebody I have no running game with, and rather somebody online
		for (int pass = 0; pass < 2 && best.isEmpty(); pass++)
			for (Player p : candidates)
				if (!runningGameBetween(r.state, me, p, groupId) && (pass == 1 || p.online(r.now, r.settings()))) best.add(p);
		if (best.isEmpty()) best = candidates;
		return newGame(r, best.get(r.state.random.nextInt(best.size())), groupId, true);
	}

	private static boolean runningGameBetween(State state, Player x, Player y, int groupId) {
		for (Game g : state.gamesOf(x)) if (!g.finished && g.involves(y) && g.groupId == groupId) return true;
		return false;
	}

	/** SS4 reads gameId and categoryIds only when success is 1 and gameId > 0: a refusal is a message */
	private static JSONObject startNewGameAgainstPlayer(Request r) {
		Player me = r.player;
		Player opp = r.state.playerByUsername(r.get("opponent"));
		if (opp == null) return Json.message("There is no player called " + r.get("opponent") + ".");
		if (opp == me) return Json.message("You can't play against yourself.");
		if (r.state.blockedEitherWay(me, opp)) return Json.message("You can't start a game with " + opp.username + ".");
		int groupId = r.state.groupFor(me, r.get("group"));
		if (!opp.groups.contains(groupId))
			return Json.message(opp.username + " is not in the group " + r.state.group(groupId).name + ".");
		return newGame(r, opp, groupId, false);
	}

	// ---- a game

	/** @return the game of the request's gameId if the player takes part in it, else null */
	private static Game myGame(Request r) {
		Game g = r.state.game(r.get("gameId"));
		return g != null && g.involves(r.player) ? g : null;
	}

	private static JSONObject noGame() {
		return Json.message("This game does not exist.");
	}

	private static JSONObject getGame(Request r) {
		Game g = myGame(r);
		return g == null ? noGame() : GameViews.gameReply(r, g, r.player);
	}

	/** the next game of the same group where it is my turn; else the given game again, with a message */
	private static JSONObject getOpenGameWhereMyTurn(Request r) {
		Player me = r.player;
		Game current = myGame(r);
		int groupId = current != null ? current.groupId : r.state.groupFor(me, r.get("group"));
		Game next = null;
		for (Game g : r.state.gamesOf(me))
			if (g != current && g.groupId == groupId && g.turn() == me && (next == null || g.updated < next.updated)) next = g;
		if (next != null) return GameViews.gameReply(r, next, me);
		if (current == null) return Json.message("No game is waiting for your turn.");
		return Json.put(GameViews.gameReply(r, current, me), "showMsgBox", 1, "msg", "No other game is waiting for your turn.");
	}

	private static JSONObject cancelGame(Request r) {
		Game g = myGame(r);
		if (g == null) return noGame();
		g.finish(r.player, r.now);
		return GameViews.gameReply(r, g, r.player);
	}

	// ---- topics

	/** @return the topics offered for a round (chosen once, then kept): the group's playable topics, shuffled */
	static List<Integer> offer(Request r, Game g, int round) {
		Game.Round rd = g.round(round);
		if (rd.offered.isEmpty()) {
			List<Integer> topics = r.state.playableCategories(r.state.group(g.groupId));
			Collections.shuffle(topics, r.state.random);
			rd.offered.addAll(topics.subList(0, Math.min(topics.size(), r.settings().topicsOffered)));
		}
		return rd.offered;
	}

	/** @return why the player can't choose the topics of the game's current round now, null if he can */
	private static String cannotChoose(Game g, Player me) {
		if (g.finished) return "This game is over.";
		if (g.turn() != me) return "It is not your turn.";
		if (g.round(g.currentRound()).chosen()) return "The topics of this round are already chosen.";
		return null;
	}

	private static JSONObject getCategories(Request r) {
		Game g = myGame(r);
		if (g == null) return noGame();
		String problem = cannotChoose(g, r.player);
		if (problem != null) return Json.message(problem);
		return Json.ok("categoryIds", offer(r, g, g.currentRound()), "round", g.currentRound());
	}

	private static JSONObject chooseCategories(Request r) {
		Player me = r.player;
		Game g = myGame(r);
		if (g == null) return noGame();
		String problem = cannotChoose(g, me);
		if (problem != null) return Json.message(problem);
		int round = g.currentRound();
		List<Integer> offered = offer(r, g, round);
		int c1 = r.getInt("categoryId1", 0), c2 = r.getInt("categoryId2", 0);
		if (c1 == c2 || !offered.contains(c1) || !offered.contains(c2))
			return Json.message("Please choose two of the offered topics.");
		Game.Round rd = g.round(round);
		Set<Integer> used = g.usedQuestionIds();
		pickQuestions(r, rd, 0, c1, used);
		pickQuestions(r, rd, 2, c2, used);
		rd.category1 = c1;
		rd.category2 = c2;
		g.updated = r.now;
		Player opp = g.opponentOf(me);
		return Json.ok("adid", r.settings().interstitialFor(me), "round", round, "opponentUsername", opp.username,
				"avatarIdOpponent", String.valueOf(opp.avatarId()), "opponentProfilePic", opp.profilePic,
				"questions", GameViews.questions(r, g, me, round));
	}

	/** two questions of the topic not yet asked in this game (asked ones only when the topic has no others) */
	private static void pickQuestions(Request r, Game.Round rd, int first, int categoryId, Set<Integer> used) {
		List<QuestionBank.Question> all = r.state.bank.questionsOf(categoryId), fresh = new ArrayList<QuestionBank.Question>();
		for (QuestionBank.Question q : all) if (!used.contains(q.id)) fresh.add(q);
		List<QuestionBank.Question> pool = fresh.size() >= 2 ? fresh : all;
		Collections.shuffle(pool, r.state.random);
		for (int i = 0; i < 2; i++) {
			List<Integer> order = new ArrayList<Integer>(List.of(0, 1, 2, 3));
			Collections.shuffle(order, r.state.random);
			int[] positions = new int[4];
			for (int k = 0; k < 4; k++) positions[k] = order.get(k);
			rd.questions[first + i] = new Game.RoundQuestion(pool.get(i), positions);
			used.add(pool.get(i).id);
		}
	}

	// ---- questions and answers

	private static JSONObject getQuestions(Request r) {
		Player me = r.player;
		Game g = myGame(r);
		if (g == null) return noGame();
		int round = r.getInt("round", 0);
		Game.Round rd = g.round(round);
		if (rd == null) return Json.message("This round does not exist.");
		boolean myTurnNow = g.turn() == me && g.currentRound() == round;
		if (!rd.chosen())
			return Json.message(myTurnNow ? "Choose two topics for round " + round + " first." : "Round " + round + " has not started yet.");
		if (!myTurnNow && !g.played(me, round)) return Json.message("It is not your turn.");
		Player opp = g.opponentOf(me);
		return Json.ok("adid", r.settings().interstitialFor(me), "round", round, "opponentUsername", opp.username,
				"avatarIdOpponent", String.valueOf(opp.avatarId()), "opponentProfilePic", opp.profilePic,
				"questions", GameViews.questions(r, g, me, round));
	}

	/** one question already played (SS6 -> SS13) */
	private static JSONObject getQuestion(Request r) {
		Player me = r.player;
		Game g = myGame(r);
		if (g == null) return noGame();
		int round = r.getInt("round", 0), number = r.getInt("number", 0);
		Game.Round rd = g.round(round);
		if (rd == null || number < 1 || number > Game.QUESTIONS || rd.questions[number - 1] == null)
			return Json.message("This question has not been asked yet.");
		if (!g.played(me, round) && !g.finished) return Json.message("Play this round first.");
		int[] mine = g.answers(me, round), theirs = g.answers(g.opponentOf(me), round);
		JSONObject q = Json.put(GameViews.question(rd.questions[number - 1]),
				"userAnswer", mine == null ? 0 : mine[number - 1], "opponentAnswer", theirs == null ? 0 : theirs[number - 1]);
		return Json.ok("question", q);
	}

	/** the round's answers ("1"-"4", "5" time up); a repeated or untimely sending changes nothing */
	private static JSONObject sendAnswers(Request r) {
		Player me = r.player;
		Game g = myGame(r);
		if (g == null) return noGame();
		int round = r.getInt("round", 0);
		Game.Round rd = g.round(round);
		if (rd != null && g.turn() == me && g.currentRound() == round && rd.chosen() && !g.played(me, round)) {
			int[] answers = new int[Game.QUESTIONS];
			for (int i = 0; i < answers.length; i++) {
				int a = r.getInt("answer" + (i + 1), Game.TIME_UP);
				answers[i] = a >= 1 && a <= 4 ? a : Game.TIME_UP;
			}
			if (me == g.a) rd.answersA = answers;
			else rd.answersB = answers;
			g.updated = r.now;
			if (g.currentRound() > Game.ROUNDS) g.finish(null, r.now);
		}
		return GameViews.gameReply(r, g, me);
	}

	private static JSONObject reportQuestion(Request r) {
		r.state.report(r.player, r.getInt("questionId", 0), r.get("text"));
		return Json.message("Thank you! We will check this question.");
	}
}
