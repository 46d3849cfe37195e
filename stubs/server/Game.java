/* Stand-in for the game's server (JalsaVan): a duel of four rounds. In each round one player (the chooser: the
 * starter in rounds 1 and 3, the other in rounds 2 and 4) picks two of the offered topics and plays the round's four
 * questions (two per topic) first; then the other plays the same questions. So the turn passes: A chooses and plays
 * 1, B plays 1, B chooses and plays 2, A plays 2, A chooses and plays 3, ... A plays 4: then the game is finished.
 * Answers are stored as given: 1-4 the answer position, 5 time up; a question scores when it is the right one. */
package server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Game {

	public static final int ROUNDS = 4;
	public static final int QUESTIONS = 4;
	public static final int TIME_UP = 5;

	/** one question of a round: the bank question and the order its answers are shown in (the same for both) */
	public static class RoundQuestion {
		public final QuestionBank.Question question;
		/** order[i] = index into question.answers of the answer shown at position i+1 */
		public final int[] order;

		RoundQuestion(QuestionBank.Question question, int[] order) {
			this.question = question;
			this.order = order;
		}

		/** @return the position (1-4) of the right answer */
		public int correctPosition() {
			for (int i = 0; i < order.length; i++) if (order[i] == 0) return i + 1;
			return 1;
		}

		public String answerAt(int position) {
			return question.answers[order[position - 1]];
		}
	}

	public static class Round {
		public final int number;
		/** the topics offered to the chooser (empty until offered) */
		public final List<Integer> offered = new ArrayList<Integer>();
		/** the two chosen topics, 0 while not chosen */
		public int category1, category2;
		public final RoundQuestion[] questions = new RoundQuestion[QUESTIONS];
		/** answers of the starter (a) and the other (b): null while the player has not played the round */
		public int[] answersA, answersB;

		Round(int number) {
			this.number = number;
		}

		public boolean chosen() {
			return category1 != 0;
		}
	}

	public final int id;
	public final int groupId;
	/** a started the game */
	public final Player a, b;
	public final boolean random;
	public final Round[] rounds = new Round[ROUNDS];
	public boolean finished;
	/** the player who gave up, or null */
	public Player gaveUp;
	/** the winner once finished; null = draw */
	public Player winner;
	public long created, updated;
	/** players who have been shown the result of the finished game (showResult 1 only the first time) */
	public final Set<Integer> resultSeenBy = new LinkedHashSet<Integer>();

	Game(int id, int groupId, Player a, Player b, boolean random, long now) {
		this.id = id;
		this.groupId = groupId;
		this.a = a;
		this.b = b;
		this.random = random;
		for (int i = 0; i < ROUNDS; i++) rounds[i] = new Round(i + 1);
		created = updated = now;
	}

	public Round round(int number) {
		return number >= 1 && number <= ROUNDS ? rounds[number - 1] : null;
	}

	public boolean involves(Player p) {
		return p == a || p == b;
	}

	public Player opponentOf(Player p) {
		return p == a ? b : a;
	}

	public Player chooser(int round) {
		return round % 2 == 1 ? a : b;
	}

	public int[] answers(Player p, int round) {
		Round r = round(round);
		return r == null ? null : (p == a ? r.answersA : r.answersB);
	}

	public boolean played(Player p, int round) {
		return answers(p, round) != null;
	}

	/** @return the first round not yet played by both, ROUNDS + 1 when all are played */
	public int currentRound() {
		for (int r = 1; r <= ROUNDS; r++) if (!played(a, r) || !played(b, r)) return r;
		return ROUNDS + 1;
	}

	/** @return whose turn it is, null when the game is finished */
	public Player turn() {
		if (finished) return null;
		int r = currentRound();
		if (r > ROUNDS) return null;
		Player chooser = chooser(r);
		return played(chooser, r) ? opponentOf(chooser) : chooser;
	}

	/** @return 1 right, 0 wrong, 9 not played */
	public int point(Player p, int round, int question) {
		int[] answers = answers(p, round);
		if (answers == null) return 9;
		RoundQuestion q = round(round).questions[question - 1];
		return q != null && answers[question - 1] == q.correctPosition() ? 1 : 0;
	}

	/** @return p's right answers in rounds 1..upToRound */
	public int score(Player p, int upToRound) {
		int score = 0;
		for (int r = 1; r <= Math.min(upToRound, ROUNDS); r++)
			for (int q = 1; q <= QUESTIONS; q++) if (point(p, r, q) == 1) score++;
		return score;
	}

	public int score(Player p) {
		return score(p, ROUNDS);
	}

	/** the ids of the questions already asked in this game */
	public Set<Integer> usedQuestionIds() {
		Set<Integer> used = new LinkedHashSet<Integer>();
		for (Round r : rounds)
			for (RoundQuestion q : r.questions) if (q != null) used.add(q.question.id);
		return used;
	}

	/**
	 * Ends the game and gives both players their rating points: 5 per right answer, 20 more for the winner, 10 each
	 * for a draw.
	 * @param gaveUp the player who gave up (the other one wins), null when all rounds are played
	 */
	public void finish(Player gaveUp, long now) {
		if (finished) return;
		finished = true;
		this.gaveUp = gaveUp;
		updated = now;
		int scoreA = score(a), scoreB = score(b);
		winner = gaveUp != null ? opponentOf(gaveUp) : scoreA > scoreB ? a : scoreB > scoreA ? b : null;
		for (Player p : new Player[] { a, b }) p.points += points(p);
	}

	/** @return the rating points the finished game gave p (see finish), 0 while it runs */
	public int points(Player p) {
		return !finished ? 0 : 5 * score(p) + (winner == p ? 20 : winner == null ? 10 : 0);
	}
}
