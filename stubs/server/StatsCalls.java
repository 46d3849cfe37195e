/* Stand-in for the game's server (JalsaVan): the statistics (SS11), all read from the games the server holds. Rating
 * points are Player.points (what finished games gave, see Game.finish; the level follows from them); the day and
 * week tops rank the players by the points their games finished in the last 24 hours / 7 days gave them, the
 * questions top by the right answers in games played in the last 7 days, the all-time top by the rating points.
 * Equal values share a rank (1, 2, 2, 4). The challenges ship with the stand-in as data (CHALLENGES). */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

final class StatsCalls {

	static final long DAY = 24 * 60 * 60 * 1000L, WEEK = 7 * DAY;
	/** players listed in a top */
	static final int TOP = 50;

	private StatsCalls() {
	}

	static void register(Api api) {
		api.call("getStatsMain", StatsCalls::getStatsMain);
		api.call("getStatsWeek", r -> Json.ok("topPlayers", top(r, pointsSince(r, r.now - WEEK), false),
				"additionalText", "Points won in the last 7 days"));
		api.call("getStatsAllTime", r -> {
			Map<Player, Integer> all = new LinkedHashMap<Player, Integer>();
			for (Player p : r.state.players.values()) all.put(p, p.points);
			return Json.ok("topPlayers", top(r, all, true), "additionalText", "Rating points of all time");
		});
		api.call("getStatsQuestions", StatsCalls::getStatsQuestions);
		api.call("getStatsCategories", StatsCalls::getStatsCategories);
		api.call("getStatsOpponents", StatsCalls::getStatsOpponents);
		api.call("getChallenges", StatsCalls::getChallenges);
	}

	/** the player's finished games, newest first */
	static List<Game> finishedGames(State state, Player p) {
		List<Game> list = new ArrayList<Game>();
		for (Game g : state.gamesOf(p)) if (g.finished) list.add(g);
		return list;
	}

	/** 1 + the number of players with more rating points */
	static int rank(State state, Player me) {
		int rank = 1;
		for (Player p : state.players.values()) if (p.points > me.points) rank++;
		return rank;
	}

	/** the points needed for the next level (0 at the top level) */
	static int pointsToNextLevel(Player p) {
		int level = p.level();
		return level >= 100 ? 0 : 50 * (level + 1) * level - p.points;
	}

	private static JSONObject getStatsMain(Request r) {
		Player me = r.player;
		List<Game> finished = finishedGames(r.state, me);
		int wins = 0, max = 0, sum = 0;
		for (Game g : finished) {
			sum += g.points(me);
			max = Math.max(max, g.points(me));
			if (g.winner == me) wins++;
		}
		String avg = finished.isEmpty() ? "0" : String.format(Locale.ENGLISH, "%.1f", sum / (double) finished.size());
		JSONObject points = Json.obj("ratingAlltime", String.valueOf(me.points), "avg", avg, "max", String.valueOf(max),
				"level", String.valueOf(me.level()), "levelInteger", me.level(),
				"totalPlayers", String.valueOf(r.state.players.size()), "rankNo", String.valueOf(rank(r.state, me)));
		JSONObject games = Json.obj("total", String.valueOf(finished.size()), "wins", String.valueOf(wins),
				"pointsToNextLevel", String.valueOf(pointsToNextLevel(me)));
		return Json.ok("points", points, "games", games,
				"topPlayers", top(r, pointsSince(r, r.now - DAY), false), "additionalText", "Points won in the last 24 hours");
	}

	/** points that games finished since then gave each player (players without any are left out) */
	private static Map<Player, Integer> pointsSince(Request r, long since) {
		Map<Player, Integer> points = new LinkedHashMap<Player, Integer>();
		for (Game g : r.state.games.values()) {
			if (!g.finished || g.updated < since) continue;
			for (Player p : new Player[] { g.a, g.b }) points.merge(p, g.points(p), Integer::sum);
		}
		return points;
	}

	private static JSONObject getStatsQuestions(Request r) {
		Map<Player, Integer> right = new LinkedHashMap<Player, Integer>();
		for (Game g : r.state.games.values()) {
			if (g.updated < r.now - WEEK) continue;
			for (Player p : new Player[] { g.a, g.b }) right.merge(p, g.score(p), Integer::sum);
		}
		return Json.ok("topPlayers", top(r, right, false), "additionalText", "Right answers in the last 7 days");
	}

	/** the best TOP players by value (those with 0 only if withZero), with shared ranks for equal values */
	private static JSONArray top(Request r, Map<Player, Integer> values, boolean withZero) {
		List<Map.Entry<Player, Integer>> list = new ArrayList<Map.Entry<Player, Integer>>(values.entrySet());
		list.sort((x, y) -> x.getValue().equals(y.getValue()) ? x.getKey().username.compareToIgnoreCase(y.getKey().username)
				: y.getValue() - x.getValue());
		JSONArray top = new JSONArray();
		int rank = 0;
		for (int i = 0; i < list.size() && top.length() < TOP; i++) {
			Player p = list.get(i).getKey();
			int value = list.get(i).getValue();
			if (value <= 0 && !withZero) continue;
			if (i == 0 || value != list.get(i - 1).getValue()) rank = i + 1;
			top.put(Json.obj("u", p.username, "r", String.valueOf(rank), "pts", String.valueOf(value),
					"a", p.avatarId(), "b", p.badge(r.now, r.settings())));
		}
		return top;
	}

	/** per topic: the right answers (no), their share (percCorrect) and the questions answered (noAnswered) */
	private static JSONObject getStatsCategories(Request r) {
		Map<Integer, int[]> topics = answersPerTopic(r.state, r.player);
		JSONArray list = new JSONArray();
		for (Map.Entry<Integer, int[]> e : topics.entrySet()) {
			int right = e.getValue()[0], answered = e.getValue()[1];
			list.put(Json.obj("id", e.getKey(), "no", String.valueOf(right),
					"percCorrect", Math.round(100.0 * right / answered) + "%", "noAnswered", String.valueOf(answered)));
		}
		return Json.ok("catStats", list);
	}

	/** topic id -> {right, answered} over every round the player has played */
	static Map<Integer, int[]> answersPerTopic(State state, Player me) {
		Map<Integer, int[]> topics = new TreeMap<Integer, int[]>();
		for (Game g : state.gamesOf(me))
			for (int round = 1; round <= Game.ROUNDS; round++) {
				if (!g.played(me, round)) continue;
				for (int q = 1; q <= Game.QUESTIONS; q++) {
					Game.RoundQuestion rq = g.round(round).questions[q - 1];
					if (rq == null) continue;
					int[] counts = topics.computeIfAbsent(rq.question.categoryId, k -> new int[2]);
					counts[0] += g.point(me, round, q);
					counts[1]++;
				}
			}
		return topics;
	}

	/** per opponent of finished games: games (g), my wins (w), right answers mine - his (s); most games first */
	private static JSONObject getStatsOpponents(Request r) {
		Player me = r.player;
		Map<Player, int[]> opponents = new LinkedHashMap<Player, int[]>();
		for (Game g : finishedGames(r.state, me)) {
			int[] c = opponents.computeIfAbsent(g.opponentOf(me), k -> new int[4]);
			c[0]++;
			if (g.winner == me) c[1]++;
			c[2] += g.score(me);
			c[3] += g.score(g.opponentOf(me));
		}
		List<Player> list = new ArrayList<Player>(opponents.keySet());
		list.sort((x, y) -> opponents.get(x)[0] != opponents.get(y)[0] ? opponents.get(y)[0] - opponents.get(x)[0]
				: x.username.compareToIgnoreCase(y.username));
		JSONArray stats = new JSONArray();
		for (Player p : list) {
			int[] c = opponents.get(p);
			stats.put(Json.obj("u", p.username, "g", String.valueOf(c[0]), "w", String.valueOf(c[1]),
					"s", c[2] + " - " + c[3], "a", p.avatarId(), "b", p.badge(r.now, r.settings())));
		}
		return Json.ok("opponentStats", stats);
	}

	// ---- challenges

	/** what the challenges look at */
	static final class Record {
		final int finished, wins, topics, level;
		final boolean perfectRound, tournament;

		Record(State state, Player me) {
			List<Game> games = finishedGames(state, me);
			int w = 0;
			boolean perfect = false;
			for (Game g : games) if (g.winner == me) w++;
			for (Game g : state.gamesOf(me))
				for (int round = 1; round <= Game.ROUNDS; round++)
					if (g.played(me, round) && g.score(me, round) - g.score(me, round - 1) == Game.QUESTIONS) perfect = true;
			boolean t = false;
			for (Tournament x : state.tournaments.values()) t |= x.entry(me) != null && x.entry(me).done();
			finished = games.size();
			wins = w;
			topics = answersPerTopic(state, me).size();
			level = me.level();
			perfectRound = perfect;
			tournament = t;
		}
	}

	private static final class Challenge {
		final String title, description;
		final Predicate<Record> completed;

		Challenge(String title, String description, Predicate<Record> completed) {
			this.title = title;
			this.description = description;
			this.completed = completed;
		}
	}

	static final Challenge[] CHALLENGES = {
		new Challenge("First win", "Win a game.", x -> x.wins >= 1),
		new Challenge("Regular", "Finish 10 games.", x -> x.finished >= 10),
		new Challenge("Perfect round", "Answer all four questions of a round right.", x -> x.perfectRound),
		new Challenge("All-rounder", "Answer questions in 5 different topics.", x -> x.topics >= 5),
		new Challenge("Level 5", "Reach level 5.", x -> x.level >= 5),
		new Challenge("Tournament player", "Answer all the questions of a tournament.", x -> x.tournament) };

	private static JSONObject getChallenges(Request r) {
		Record record = new Record(r.state, r.player);
		JSONArray list = new JSONArray();
		int done = 0;
		for (Challenge c : CHALLENGES) {
			boolean completed = c.completed.test(record);
			if (completed) done++;
			list.put(Json.obj("title", c.title, "description", c.description, "completed", completed ? 1 : 0));
		}
		return Json.ok("arrChallenges", list,
				"strAdditionalInfo", "You have completed " + done + " of " + CHALLENGES.length + " challenges.");
	}
}
