/*
 * Robolectric tests that play rounds through the game, topic, question and result screens as ann,
 * while bob's turns go straight to the GameServer, then compare the screens with the server's
 * stored rounds, answers, scores and reports. setUp routes every AsyncTask through a counting
 * executor, so settle can tell when the app's server calls are done; settle runs the main looper
 * and starts each screen the app opens, while only idle moves the clock for the question timers.
 * play, skipSplash, question and right answer questions rightly or wrongly by reading the right
 * position from the server's round.
 */
package com.jalsavan;

import static com.jalsavan.RunApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.baoyz.widget.PullRefreshLayout;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.Game;
import server.GameServer;
import server.State;

/**
 * Playing a round, J17-J20: the running game (SS6), the topics (SS7), the questions (SS8) and a question's result
 * (SS13), through the real activities against the stand-in server; then the rules they rest on. ann is logged in,
 * bob plays his turns through the server (GameServer.playTurn). The clock moves only where a test moves it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

	/**
	 * The answer arrays are indexed by answer position minus one, so position 1 to 4 maps to its
	 * button, box, opponent label and own label.
	 */
	private static final int[] ANSWERS = { R.id.answer_1, R.id.answer_2, R.id.answer_3, R.id.answer_4 };
	private static final int[] BOXES = { R.id.answer_1_box, R.id.answer_2_box, R.id.answer_3_box, R.id.answer_4_box };
	private static final int[] OPPONENT = { R.id.answer_1_username, R.id.answer_2_username, R.id.answer_3_username,
			R.id.answer_4_username };
	private static final int[] OWN = { R.id.answer_1_username2, R.id.answer_2_username2, R.id.answer_3_username2,
			R.id.answer_4_username2 };

	private GameServer server;
	/** the app's server calls (AsyncApiCall) under way */
	private final AtomicInteger calls = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		server = RunApp.startHost();
		// Tasks run on the real thread pool, so server calls go on while the test thread drives
		// the main looper; the counter is the only way settle sees them still running.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			calls.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					calls.decrementAndGet();
				}
			});
		});
		// ann is the logged-in player for every test here.
		StartTest.storeLogin(server.addPlayer("ann@example.org", "secret1", "ann", "female").userId(), "secret1");
		server.addPlayer("bob@example.org", "secret2", "bob", "male");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// ---- the jobs

	@Test
	public void j17GameShowsTheServersRoundsAndScoresRefreshesOnPullAndYourTurnLeadsToTheQuestions() throws Exception {
		int id = server.startGame("ann", "bob");
		// ann plays round 1 with her first two answers right; her four balls show, and bob's and
		// round 2's stay hidden.
		server.playTurn("ann", id, 2);
		Activity ss6 = open(id);
		assertEquals("2 - 0", text(ss6, R.id.score));
		assertEquals("Waiting for bob", text(ss6, R.id.own_turn));
		assertTrue(shown(ss6, R.id.player_ball_1_4));
		assertFalse(shown(ss6, R.id.opponent_ball_1_1));
		assertFalse(shown(ss6, R.id.player_ball_2_1));

		server.playTurn("bob", id, 3); // round 1
		// The score reads 2 - 3 afterwards: bob's three right answers of round 1 count, while his
		// one right answer in round 2 stays out like its balls.
		server.playTurn("bob", id, 1); // he chooses round 2 and plays it
		PullRefreshLayout layout = ss6.findViewById(R.id.swipeRefreshLayout);
		pull(layout);
		// The refresh indicator is on right after the pull and off only once settle has let the
		// server's answer in.
		assertTrue(layout.isRefreshing());
		ss6 = settle(ss6);
		assertFalse(layout.isRefreshing());
		assertEquals("2 - 3", text(ss6, R.id.score));
		assertEquals("Your turn", text(ss6, R.id.own_turn));
		assertTrue(shown(ss6, R.id.opponent_ball_1_1));
		assertFalse(shown(ss6, R.id.opponent_ball_2_1)); // bob's round 2 stays hidden until ann has played it

		// bob already chose round 2's topics, so Go leads past SS7 straight to the questions of
		// round 2.
		ss6.findViewById(R.id.button_right).performClick();
		Activity ss8 = skipSplash(settle(ss6));
		assertEquals("2", ss8.getIntent().getStringExtra("round"));
		assertEquals(question(id, 2, 1).question.text, text(ss8, R.id.question));
	}

	@Test
	public void j18TappingTwoTopicsChoosesThemAndStartsTheRoundWithTheirQuestions() throws Exception {
		int id = server.startGame("ann", "bob");
		Activity ss6 = open(id);
		ss6.findViewById(R.id.button_right).performClick();
		Activity ss7 = settle(ss6);
		assertTrue(ss7 instanceof SS7ChooseTopicsActivity);

		// A pause and resume before any tap must not lose the offered topics.
		RunApp.task.get(ss7).pause().resume(); // a system dialog covers it for a moment
		ss7.findViewById(R.id.category_1).performClick();
		// A second tap on the same topic unselects it, so the chosen two are the topics in slots 2
		// and 3, offered.get(1) and offered.get(2).
		ss7.findViewById(R.id.category_1).performClick(); // she changes her mind
		ss7.findViewById(R.id.category_2).performClick();
		ss7.findViewById(R.id.category_3).performClick();
		RunApp.task.get(ss7).pause(); // and once more before the server's answer is back
		Activity ss8 = skipSplash(settle(ss7));

		Game.Round round = server.game(id).round(1);
		assertEquals((int) round.offered.get(1), round.category1);
		assertEquals((int) round.offered.get(2), round.category2);
		assertEquals(round.questions[0].question.text, text(ss8, R.id.question));
		assertEquals(round.questions[0].answerAt(1), text(ss8, R.id.answer_1_text));
	}

	@Test
	public void j19AnswersShowRightOrWrongTimeUpCountsAsFiveAndTheRoundGoesToTheServer() throws Exception {
		int id = server.startGame("bob", "ann");
		server.playTurn("bob", id, 1); // bob chose round 1 and got its first question right
		Activity ss6 = open(id);
		ss6.findViewById(R.id.button_right).performClick();
		Activity ss8 = skipSplash(settle(ss6));

		// wrong2 is the position after the right one, wrapping 4 to 1: right 2 gives 3, right 4
		// gives 1.
		int right1 = right(id, 1, 1), wrong2 = right(id, 1, 2) % 4 + 1, right4 = right(id, 1, 4);
		ss8.findViewById(ANSWERS[right1 - 1]).performClick();
		// A second after a tap the box shows its colour and the opponent's label; the next second
		// moves on to the next question.
		idle(1000);
		assertEquals("green", color(ss8, right1));
		assertEquals("bob", text(ss8, OPPONENT[right1 - 1]));
		idle(1000);
		ss8.findViewById(ANSWERS[wrong2 - 1]).performClick();
		idle(1000);
		assertEquals("red", color(ss8, wrong2));
		assertEquals("green", color(ss8, right(id, 1, 2)));
		idle(1000);
		assertEquals(question(id, 1, 3).question.text, text(ss8, R.id.question));
		// With no tap for the whole answer time, the right box turns green and the answer is
		// stored as TIME_UP.
		idle(server.settings().secondsToAnswer * 1000L); // the time runs out
		assertEquals("green", color(ss8, right(id, 1, 3)));
		idle(1000);
		ss8.findViewById(ANSWERS[right4 - 1]).performClick();
		idle(2000);
		ss6 = settle(ss8);

		// ann scores 2 (questions 1 and 4) against bob's 1 from his turn, which is the 2 - 1 on
		// SS6.
		assertArrayEquals(new int[] { right1, wrong2, Game.TIME_UP, right4 }, server.game(id).round(1).answersB);
		assertTrue(ss6 instanceof SS6RunningGameActivity);
		assertEquals("2 - 1", text(ss6, R.id.score));
		assertEquals("Your turn", text(ss6, R.id.own_turn)); // she chooses round 2
	}

	@Test
	public void j20AnswerDotShowsTheQuestionWithBothAnswersAndAReportWithTextReachesTheServer() throws Exception {
		int id = server.startGame("ann", "bob");
		server.playTurn("ann", id, 2);
		server.playTurn("bob", id, 1);
		Activity ss6 = open(id);
		ss6.findViewById(R.id.player_ball_1_2).performClick();
		Activity ss13 = settle(ss6);

		Game.RoundQuestion q = question(id, 1, 2);
		// ann answered question 2 right and bob wrong; bob's wrong answer is the position after
		// the right one, so his name is at index right % 4.
		int right = q.correctPosition();
		assertEquals(q.question.text, text(ss13, R.id.question));
		assertEquals(q.answerAt(4), text(ss13, R.id.answer_4_text));
		assertEquals("green", color(ss13, right));
		assertEquals("ann", text(ss13, OWN[right - 1]));
		assertEquals("bob", text(ss13, OPPONENT[right % 4]));

		ss13.findViewById(R.id.clock).performClick(); // report
		assertTrue(shown(ss13, R.id.errorQuestionOverlay));
		View ok = ss13.findViewById(R.id.emailOk);
		// Until the report has text the OK view is not clickable, and touch, unlike performClick,
		// does nothing on it, so no report is sent.
		assertFalse(ok.isClickable());
		touch(ok);
		settle(ss13);
		assertTrue(server.reports().isEmpty());
		EditText field = ss13.findViewById(R.id.emailText);
		shadowOf(ss13).setCurrentFocus(field); // Robolectric's Activity.getCurrentFocus() knows only this
		field.setText("Two answers are right");
		touch(ok);
		settle(ss13);

		// The sent report carries the typed text and the id of the question shown, and the overlay
		// closes.
		State.Report report = server.reports().get(0);
		assertEquals("Two answers are right", report.text);
		assertEquals(q.question.id, report.questionId);
		assertFalse(shown(ss13, R.id.errorQuestionOverlay));
	}

	// ---- the game screen's actions

	@Test
	public void cancellingAsksFirstAndThenGivesTheGameToTheOpponent() throws Exception {
		int id = server.startGame("ann", "bob");
		Activity ss6 = open(id);
		ss6.findViewById(R.id.button_cancel).performClick();
		// Cancel leaves the game running; only OK gives it up and makes bob the winner.
		answer("Cancel");
		settle(ss6);
		assertFalse(server.game(id).finished);

		ss6.findViewById(R.id.button_cancel).performClick();
		answer("OK");
		ss6 = settle(ss6);
		assertEquals("bob", server.game(id).winner.username);
		assertEquals("Gave up", text(ss6, R.id.own_turn));
		assertEquals("You gave up. bob wins.", text(ss6, R.id.textGameLost));
	}

	@Test
	public void theOpponentIsAddedAsFriendAndRemovedAgainAfterConfirming() throws Exception {
		int id = server.startGame("ann", "bob");
		Activity ss6 = open(id);
		ss6.findViewById(R.id.friend).performClick();
		answer("OK");
		settle(ss6);
		assertEquals(server.player("bob").id, (int) server.player("ann").friends.iterator().next());

		// The screen is opened again so the button's drawable comes from the server's friend
		// record, not from the tap.
		ss6 = open(id); // the next visit shows the server's record
		assertEquals(R.drawable.ss6_button_is_friend, drawable(ss6, R.id.friend));
		ss6.findViewById(R.id.friend).performClick();
		answer("OK");
		settle(ss6);
		assertTrue(server.player("ann").friends.isEmpty());
		assertEquals(R.drawable.ss6_button_plus_friend, drawable(ss6, R.id.friend));
	}

	@Test
	public void quickJumpOpensTheNextGameWhereItIsYourTurnAndPlaysThere() throws Exception {
		server.addPlayer("carl@example.org", "secret3", "carl", "male");
		int waiting = server.startGame("ann", "bob");
		// ann plays the first game with nothing right, leaving it waiting on bob, while carl's
		// game, played by him, waits on ann.
		server.playTurn("ann", waiting, 0);
		int mine = server.startGame("carl", "ann");
		server.playTurn("carl", mine, 4);
		Activity ss6 = open(waiting);
		// Quick jump leaves the waiting game for the one where it is ann's turn, and Go there
		// starts its first round's questions.
		ss6.findViewById(R.id.quickJump).performClick();
		ss6 = settle(ss6);
		assertEquals("carl", text(ss6, R.id.username));
		assertEquals("Your turn", text(ss6, R.id.own_turn));

		ss6.findViewById(R.id.button_right).performClick();
		Activity ss8 = skipSplash(settle(ss6));
		assertEquals(question(mine, 1, 1).question.text, text(ss8, R.id.question));
	}

	// ---- the rules: turns, scores, the winner; the stored answers and questions

	@Test
	public void aFullGameGoesByTurnsToItsWinnerAndItsReplayStartsANewGameWithTheSameOpponent() throws Exception {
		int id = server.startGame("ann", "bob");
		// Scores trace as follows: ann 4 in round 1; bob 1 and 2 in rounds 1 and 2; ann 3 and 2 in
		// rounds 2 and 3 (9 - 3); bob 0 and 1; ann 4 in round 4, which gives 13 - 4 and ends the
		// game.
		Activity ss6 = play(open(id), id, 4); // ann chooses round 1
		assertEquals("4 - 0", text(ss6, R.id.score));
		assertEquals("Waiting for bob", text(ss6, R.id.own_turn));
		server.playTurn("bob", id, 1);
		server.playTurn("bob", id, 2); // bob chooses round 2
		ss6 = play(open(id), id, 3); // ann plays round 2, then she chooses round 3
		assertEquals("7 - 3", text(ss6, R.id.score));
		assertEquals("Your turn", text(ss6, R.id.own_turn));
		ss6 = play(ss6, id, 2);
		assertEquals("9 - 3", text(ss6, R.id.score));
		server.playTurn("bob", id, 0);
		server.playTurn("bob", id, 1);
		ss6 = play(open(id), id, 4);

		assertEquals("ann", server.game(id).winner.username);
		assertEquals("13 - 4", text(ss6, R.id.score));
		assertEquals("You won 13 - 4 against bob!", text(ss6, R.id.textGameWon));
		assertTrue(shown(ss6, R.id.transparentOverlayWon));
		// On a finished game the right button replays: a new game against bob that starts at topic
		// choice.
		ss6.findViewById(R.id.button_right).performClick(); // replay
		Activity ss7 = settle(ss6);
		// The replay is the first of ann's games the server lists.
		Game replay = server.games("ann").get(0);
		assertTrue(ss7 instanceof SS7ChooseTopicsActivity);
		assertEquals(String.valueOf(replay.id), ss7.getIntent().getStringExtra("gameId"));
		assertEquals("bob", replay.b.username);
		assertFalse(replay.finished);
	}

	@Test
	public void aRoundLeftHalfwayGoesOnFromTheStoredAnswersAndTheQuestionLeftCountsAsTimeUp() throws Exception {
		int id = server.startGame("bob", "ann");
		server.playTurn("bob", id, 2);
		Activity ss6 = open(id);
		ss6.findViewById(R.id.button_right).performClick();
		Activity ss8 = skipSplash(settle(ss6));
		int right1 = right(id, 1, 1), wrong2 = right(id, 1, 2) % 4 + 1;
		ss8.findViewById(ANSWERS[right1 - 1]).performClick();
		idle(2000);
		ss8.findViewById(ANSWERS[wrong2 - 1]).performClick();
		idle(2000);
		// Leaving during question 3 sends nothing to the server; the answers given so far are kept
		// on the device.
		leave(ss8); // during the third question
		assertNull(server.game(id).round(1).answersB);

		ss6 = open(id);
		// Three of ann's balls show, so the question she left counts as answered, and Go resumes
		// at question 4.
		assertTrue(shown(ss6, R.id.player_ball_1_3));
		assertFalse(shown(ss6, R.id.player_ball_1_4));
		ss6.findViewById(R.id.button_right).performClick();
		ss8 = skipSplash(settle(ss6));
		assertEquals(question(id, 1, 4).question.text, text(ss8, R.id.question));
		ss8.findViewById(ANSWERS[right(id, 1, 4) - 1]).performClick();
		idle(2000);
		ss6 = settle(ss8);
		assertArrayEquals(new int[] { right1, wrong2, Game.TIME_UP, right(id, 1, 4) }, server.game(id).round(1).answersB);
		// ann has 2 right (questions 1 and 4) and bob 2, so the score is 2 - 2 with question 3
		// stored as TIME_UP.
		assertEquals("2 - 2", text(ss6, R.id.score));
	}

	@Test
	public void answersLeftBeforeTheyWereSentAreSentByTheGameScreen() throws Exception {
		int id = server.startGame("bob", "ann");
		server.playTurn("bob", id, 0);
		Activity ss6 = open(id);
		ss6.findViewById(R.id.button_right).performClick();
		Activity ss8 = skipSplash(settle(ss6));
		for (int q = 1; q <= 4; q++) {
			ss8.findViewById(ANSWERS[right(id, 1, q) - 1]).performClick();
			// After the last answer only one second passes, so the round ends before the answers
			// are sent; opening SS6 later must send them.
			idle(q < 4 ? 2000 : 1000);
		}
		leave(ss8); // before the answers went out
		assertNull(server.game(id).round(1).answersB);

		ss6 = open(id);
		assertEquals(4, server.game(id).score(server.player("ann")));
		assertEquals("4 - 0", text(ss6, R.id.score));
	}

	@Test
	public void aQuestionJustPlayedShowsTheOpponentsAnswerOnceHeHasPlayedIt() throws Exception {
		int id = server.startGame("ann", "bob");
		Activity ss6 = play(open(id), id, 4);
		ss6.findViewById(R.id.player_ball_1_1).performClick();
		Activity ss13 = settle(ss6);
		int right = right(id, 1, 1);
		assertEquals(question(id, 1, 1).question.text, text(ss13, R.id.question));
		assertEquals("ann", text(ss13, OWN[right - 1]));
		// Before bob has played, his label on this question stays empty.
		assertEquals("", text(ss13, OPPONENT[right % 4]));

		// bob plays with nothing right, so his answer lands on the position after the right one.
		server.playTurn("bob", id, 0);
		ss13.onBackPressed();
		ss6 = settle(ss13);
		ss6.findViewById(R.id.player_ball_1_1).performClick();
		ss13 = settle(ss6);
		assertEquals("bob", text(ss13, OPPONENT[right % 4]));
	}

	// ---- helpers

	private Activity open(int gameId) throws Exception {
		// gameIntent opens SS6 for the given game, and settle waits for its first server answer.
		return settle(start(gameIntent(gameId)));
	}

	/**
	 * RunApp.follow with the clock standing still (SS8's timers move only when a test moves them): waits for the
	 * app's server calls, runs what they post and starts each screen the app opens, closing the one that finished.
	 */
	private Activity settle(Activity current) throws Exception {
		// The loop ends only after five passes in a row with no screen started and no server call
		// running; any new screen or running call resets the count.
		for (int quiet = 0; quiet < 5; ) {
			// idle runs the tasks due now without moving the clock, so question timers do not fire
			// here.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// Screens may be started through the application or through the current activity, so
			// both are checked, the application first.
			if (next == null) next = shadowOf(current).getNextStartedActivity();
			// An intent without a component, which names no screen, is skipped and does not count
			// as a new screen.
			if (next != null && next.getComponent() != null) {
				current = RunApp.start(next);
				quiet = 0;
			} else {
				quiet = calls.get() > 0 ? 0 : quiet + 1;
				// The short sleep gives the pool threads time to finish their calls before the
				// next pass.
				Thread.sleep(20);
			}
		}
		return current;
	}

	/** moves the clock in small steps, so that what a timer posts runs when its own time comes */
	private static void idle(long millis) {
		// Steps of 100 ms: 1000 ms is ten steps, and a value that is not a multiple of 100 rounds
		// up, so 150 ms moves 200 ms.
		for (long step = 0; step < millis; step += 100) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** ann's turn from SS6: Go, the first two topics if the round has none, the four questions, the first `right` right */
	private Activity play(Activity ss6, int id, int right) throws Exception {
		ss6.findViewById(R.id.button_right).performClick();
		Activity screen = settle(ss6);
		// Topics are chosen only when the round has none yet; otherwise Go leads straight to SS8.
		if (screen instanceof SS7ChooseTopicsActivity) {
			screen.findViewById(R.id.category_1).performClick();
			screen.findViewById(R.id.category_2).performClick();
			screen = settle(screen);
		}
		skipSplash(screen);
		// The round comes from SS8's intent, so the right positions are read from that round.
		int round = Integer.parseInt(screen.getIntent().getStringExtra("round"));
		for (int q = 1; q <= 4; q++) {
			int position = right(id, round, q);
			// The first `right` questions get the right position, the rest the next one, wrapping
			// 4 to 1, which is always wrong.
			screen.findViewById(ANSWERS[(q <= right ? position : position % 4 + 1) - 1]).performClick();
			// Two seconds let the answer's colour show and the next question come up, as in the
			// j19 timings.
			idle(2000);
		}
		return settle(screen);
	}

	/** SS8 shows the round's topic first: a tap on it starts the questions */
	private static Activity skipSplash(Activity ss8) {
		// The failure message names the screen actually reached.
		assertTrue(String.valueOf(ss8), ss8 instanceof SS8AnswerQuestionsActivity);
		assertTrue(shown(ss8, R.id.transparentOverlay));
		ss8.findViewById(R.id.category).performClick();
		return ss8;
	}

	private Game.RoundQuestion question(int gameId, int round, int number) {
		return server.game(gameId).round(round).questions[number - 1];
	}

	private int right(int gameId, int round, int number) {
		return question(gameId, round, number).correctPosition();
	}

	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static int drawable(Activity screen, int id) {
		// The drawable's source resource id, compared with R.drawable values and used to read
		// colour names.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** the colour of an answer's box: "white", "yellow", "green" or "red" */
	private static String color(Activity screen, int position) {
		String name = screen.getResources().getResourceEntryName(drawable(screen, BOXES[position - 1]));
		// The colour word is cut out of the resource entry name; a name with none of the four
		// words comes back whole.
		return name.replaceAll(".*_(white|yellow|green|red).*", "$1");
	}

	/** a finger's tap: unlike performClick() it does nothing on a view that is not clickable */
	private static void touch(View view) {
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at point (5, 5) go through the view's own touch handling,
		// which ignores them when the view is not clickable.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}
}
