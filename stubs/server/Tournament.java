/* Stand-in for the game's server (JalsaVan): a tournament. Everybody gets the same questions (each with its answers
 * in one fixed order), one at a time, in order: a "round" is a question number, 1..questions.size(). An entrant may
 * play while the tournament runs (start <= now < end). A right answer scores 10 points plus the whole seconds that
 * were left; a wrong one or time up (answer 5) scores nothing. The leaderboard ranks the entrants who answered at
 * least one question by score, then by the time they took, then by name. A few tournaments ship with the stand-in
 * (shipped(), dates counted from the server's start). */
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Tournament {

	public static final long DAY = 24 * 60 * 60 * 1000L;

	/** one player's run through the tournament */
	public class Entry {
		public final Player player;
		/** the answers given so far (1-4, 5 time up), question by question */
		public final List<Integer> answers = new ArrayList<Integer>();
		/** the seconds each answer took */
		public final List<Double> seconds = new ArrayList<Double>();
		/** the question last handed out (0 none) */
		public int served;

		Entry(Player player) {
			this.player = player;
		}

		public boolean done() {
			return answers.size() >= questions.size();
		}

		/** the question to play next */
		public int nextRound() {
			return answers.size() + 1;
		}

		public boolean right(int round) {
			return round <= answers.size() && answers.get(round - 1) == questions.get(round - 1).correctPosition();
		}

		public int correct() {
			int n = 0;
			for (int round = 1; round <= answers.size(); round++) if (right(round)) n++;
			return n;
		}

		public double time() {
			double t = 0;
			for (double s : seconds) t += s;
			return t;
		}

		public int score() {
			int score = 0;
			for (int round = 1; round <= answers.size(); round++)
				if (right(round)) score += 10 + (int) Math.floor(secondsToAnswer - seconds.get(round - 1));
			return score;
		}
	}

	public final int id;
	public final String name, entryFee, prize, termsLink;
	public final int winners;
	public final long start, end;
	public int secondsToAnswer = 18;
	public final List<Game.RoundQuestion> questions = new ArrayList<Game.RoundQuestion>();
	public final Map<Integer, Entry> entries = new LinkedHashMap<Integer, Entry>();

	public Tournament(int id, String name, String entryFee, String prize, int winners, long start, long end) {
		this.id = id;
		this.name = name;
		this.entryFee = entryFee;
		this.prize = prize;
		this.winners = winners;
		this.start = start;
		this.end = end;
		this.termsLink = "https://jalsavan.example/tournaments/" + id + "/terms";
	}

	/** @return -1 to come, 0 running, 1 over */
	public int phase(long now) {
		return now < start ? -1 : now < end ? 0 : 1;
	}

	public boolean running(long now) {
		return phase(now) == 0;
	}

	public Entry entry(Player p) {
		return entries.get(p.id);
	}

	public Entry join(Player p) {
		return entries.computeIfAbsent(p.id, k -> new Entry(p));
	}

	/** the entrants who answered at least one question, best first */
	public List<Entry> leaderboard() {
		List<Entry> list = new ArrayList<Entry>();
		for (Entry e : entries.values()) if (!e.answers.isEmpty()) list.add(e);
		list.sort((x, y) -> x.score() != y.score() ? y.score() - x.score()
				: x.time() != y.time() ? Double.compare(x.time(), y.time()) : x.player.username.compareToIgnoreCase(y.player.username));
		return list;
	}

	/** @return the place on the leaderboard (1 best), 0 when not on it */
	public int rank(Player p) {
		List<Entry> list = leaderboard();
		for (int i = 0; i < list.size(); i++) if (list.get(i).player == p) return i + 1;
		return 0;
	}

	public static String date(long time) {
		return new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(new Date(time));
	}

	/** adds a question with its answers (right one first) shown in a shuffled order */
	private void add(QuestionBank.Question q, State state) {
		List<Integer> order = new ArrayList<Integer>(List.of(0, 1, 2, 3));
		Collections.shuffle(order, state.random);
		questions.add(new Game.RoundQuestion(q, new int[] { order.get(0), order.get(1), order.get(2), order.get(3) }));
	}

	/** the tournaments that ship with the stand-in: two running, one to come, one over */
	static void ship(State state) {
		long today = state.now();
		Tournament cup = new Tournament(1, "Weekly Brain Cup", "Free", "A JalsaVan T-shirt", 3, today - 2 * DAY, today + 5 * DAY);
		for (int topic = 1; topic <= 5; topic++) cup.add(state.bank.questionsOf(topic).get(0), state);
		Tournament night = new Tournament(2, "Night Sky Quiz", "Free", "A star map poster", 1, today - DAY, today + 2 * DAY);
		String[][] own = {
			{ "Which planet is known as the Red Planet?", "Mars", "Venus", "Jupiter", "Mercury" },
			{ "What is the name of our galaxy?", "The Milky Way", "Andromeda", "The Whirlpool", "The Sombrero" },
			{ "Which star is closest to the Earth?", "The Sun", "Proxima Centauri", "Sirius", "Polaris" },
			{ "How many planets orbit the Sun?", "8", "7", "9", "10" } };
		for (int i = 0; i < own.length; i++)
			night.add(new QuestionBank.Question(9001 + i, 0, own[i][0], new String[] { own[i][1], own[i][2], own[i][3], own[i][4] }), state);
		Tournament music = new Tournament(3, "Music Marathon", "Free", "Two concert tickets", 1, today + 3 * DAY, today + 10 * DAY);
		for (int i = 0; i < 4; i++) music.add(state.bank.questionsOf(5).get(i), state);
		Tournament spring = new Tournament(4, "Spring Classic", "Free", "A JalsaVan mug", 3, today - 20 * DAY, today - 13 * DAY);
		for (int topic = 6; topic <= 8; topic++) spring.add(state.bank.questionsOf(topic).get(0), state);
		for (Tournament t : new Tournament[] { cup, night, music, spring }) state.tournaments.put(t.id, t);
	}
}
