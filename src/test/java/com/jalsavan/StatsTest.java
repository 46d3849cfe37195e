/*
 * Plays whole games and tournament rounds straight on a GameServer, then opens the statistics,
 * competition and tournament screens through Robolectric. It checks their texts against the
 * server's points, ranks and recorded answers. play and server.call change server state directly,
 * and games, statistics, info and startTournament reach a screen. tap, page and answer act on a
 * screen and call RunApp.follow to run the app's posted work and return the screen then on top.
 * rows, texts and collect read lists back as plain strings of their visible texts, which each
 * assertion compares.
 */
package com.jalsavan;

import static com.jalsavan.RunApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Game;
import server.GameServer;
import server.Tournament;

/** J32 statistics, J33 competition, J34 tournaments: through the screens, on the stand-in server's games. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

	private GameServer server;

	@Before
	public void setUp() throws Exception {
		// The tournaments read here, night() being number 2, already exist on the server this
		// starts; this class makes none.
		server = RunApp.startHostForSS3();
		StartTest.storeLogin(server.addPlayer("ann@example.org", "secret1", "ann", "female").userId(), "secret1");
		server.setTermsAccepted("ann", true);
		server.addPlayer("bob@example.org", "secret1", "bob", "male");
		server.addPlayer("cid@example.org", "secret1", "cid", "male");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// ---- the jobs

	@Test
	public void j32StatisticsShowThePlayersGamesOnEveryPage() throws Exception {
		play("ann", "bob", 4, 2);  // ann wins 16 - 8: 100 points, bob 40
		Activity stats = statistics();

		assertEquals("100", text(stats, R.id.ss11_pointsTop));
		assertEquals("Level: 2", text(stats, R.id.ss11_level));
		assertEquals("No. 1 of 3 players", text(stats, R.id.ss11_rank_number));
		assertEquals("Points to the next level: 200", text(stats, R.id.ss11_rank));
		// Both fields read 1 after the single game; joined so one assert checks them.
		assertEquals("1 1", text(stats, R.id.TextView02) + " " + text(stats, R.id.textView3));
		assertEquals(List.of("1 ann 100", "2 bob 40"), rows(stats, R.id.listTopPlayers));
		// page taps the tab and reads its list once shown; cid, with no game, appears only in the
		// all-time list, at 0.
		assertEquals(List.of("1 ann 100", "2 bob 40"), page(stats, R.id.buttonWeeks, R.id.listTopPlayers2));
		assertEquals(List.of("1 ann 100", "2 bob 40", "3 cid 0"), page(stats, R.id.buttonAlltime, R.id.listTopPlayers3));
		// The new-questions tab counts right answers: ann 16, bob 8.
		assertEquals(List.of("1 ann 16", "2 bob 8"), page(stats, R.id.buttonNewQuestions, R.id.listTopPlayers4));

		stats.findViewById(R.id.ss11_button_categories).performClick();
		RunApp.follow(stats, false);
		ViewGroup table = stats.findViewById(R.id.layout_5x);
		// Each row reads n 100% n because every answer ann gave was right, and the right counts
		// must sum to her 16.
		int topics = table.getChildCount() - 1, right = 0;  // a row per topic (right, share, answered) below a head
		for (int i = 1; i <= topics; i++) {
			String[] row = texts(table.getChildAt(i)).split(" ");
			assertEquals(row[0] + " 100% " + row[0], String.join(" ", row));
			right += Integer.parseInt(row[0]);
		}
		assertEquals(16, right);
		// Back from a sub-page returns to the main layout, not to the games list.
		stats.onBackPressed();
		assertTrue(stats.findViewById(R.id.layout_1).isShown());

		stats.findViewById(R.id.ss11_button_againstothers).performClick();
		RunApp.follow(stats, false);
		assertEquals(List.of("bob 1/1 16 - 8"), rows(stats, R.id.listOppoStats));
		stats.onBackPressed();

		stats.findViewById(R.id.buttonRight).performClick();
		RunApp.follow(stats, false);
		assertEquals("First win", rows(stats, R.id.listChallenges).get(0));
		// The count of completed challenges rests on how many topics ann answered in: 3 with five
		// or more topics, else 2.
		assertEquals("You have completed " + (topics >= 5 ? 3 : 2) + " of 6 challenges.", text(stats, R.id.additionalInfo));
		tap(stats, R.id.listChallenges, 0);
		// Tapping a challenge shows its description in a toast whose custom view holds R.id.txt.
		assertEquals("Win a game.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt)).getText().toString());
		stats.onBackPressed();
		assertTrue(stats.findViewById(R.id.layout_1).isShown());

		stats.onBackPressed();
		// Back from the main layout leaves for the games list.
		assertTrue(RunApp.follow(stats, false) instanceof SS3GamesUpdatedActivity);
	}

	@Test
	public void j33CompetitionRegistersThePinAndShowsTheRegisteredState() throws Exception {
		// With tournamentMode 1 the settings show the competition entry, whatsup.
		server.player("ann").tournamentMode = 1;
		Activity games = games();
		games.findViewById(R.id.buttonLeft).performClick();
		Activity settings = RunApp.follow(games, false);
		assertTrue(settings.findViewById(R.id.whatsup).isShown());
		server.reviewBox("ann", "Do you like JalsaVan?", "internal://makeApiCall", "type", "liked"); // for the games list
		settings.findViewById(R.id.whatsup).performClick();
		Activity ss18 = RunApp.follow(settings, false);
		assertTrue(ss18 instanceof SS18CompetitionActivity);
		assertTrue(text(ss18, R.id.description1).contains("\u2022 Register with the PIN on your competition card.\n"));
		assertEquals("By taking part you accept the terms of the competition.", text(ss18, R.id.description3));

		View go = ss18.findViewById(R.id.pinSubmit);
		EditText pin = ss18.findViewById(R.id.pin);
		assertTrue(ss18.findViewById(R.id.layout_3).isShown());
		assertEquals("You are not registered for the competition yet.", text(ss18, R.id.description4));
		// With the field empty go is not clickable; each text change turns it on or off, as the
		// next steps check.
		assertFalse(go.isClickable());
		pin.requestFocus();  // the player taps the field (Robolectric tracks the focus apart) and types
		shadowOf(ss18).setCurrentFocus(pin);
		pin.setText("4");
		assertTrue(go.isClickable());
		pin.setText("");
		assertFalse(go.isClickable());
		pin.setText("4711");
		// Typing sends nothing; the pin reaches the server only when go is tapped.
		assertEquals("", server.player("ann").competitionPin);
		go.performClick();
		RunApp.follow(ss18, false);

		assertEquals("4711", server.player("ann").competitionPin);
		assertFalse(ss18.findViewById(R.id.layout_3).isShown());
		assertEquals("You are registered for the competition with the PIN 4711.", text(ss18, R.id.description4));
		assertTrue(ss18.findViewById(R.id.description5).isShown());

		// More hides the first view and loads the competition page into the web view.
		ss18.findViewById(R.id.ss18_button_more).performClick();
		assertFalse(ss18.findViewById(R.id.view1).isShown());
		assertEquals("https://jalsavan.example/competition", shadowOf((WebView) ss18.findViewById(R.id.view2_web)).getLastLoadedUrl());
	}

	@Test
	public void j34TournamentFromTheListThroughItsQuestionsToTheResults() throws Exception {
		Activity games = games();
		assertTrue(games.findViewById(R.id.tournamentNotification).isShown());  // two running tournaments to play
		games.findViewById(R.id.newTournament).performClick();
		Activity list = RunApp.follow(games, false);
		assertTrue(list instanceof TournamentsList);
		List<String> rows = rows(list, R.id.listTournaments);
		// Row 0 is not checked; rows 1 to 3 are a running, a coming and an ended tournament.
		assertEquals("Night Sky Quiz", rows.get(1));  // running ones: a play button, no label
		assertTrue(rows.get(2).startsWith("Music Marathon Starts "));
		assertEquals("Spring Classic Ended", rows.get(3));
		ListView tournaments = list.findViewById(R.id.listTournaments);  // a running one's row, reused for an ended one
		// The ended row is drawn into the running row's view as convertView, so the adapter must
		// reset what the running row showed.
		assertEquals("Spring Classic Ended", texts(tournaments.getAdapter().getView(3, tournaments.getAdapter().getView(1, null, tournaments), tournaments)));

		Activity info = tap(list, R.id.listTournaments, 1);
		assertEquals("Night Sky Quiz", text(info, R.id.tournamentName));
		// Fee, prize and question count are joined for one assert; the end date must match
		// Tournament.date's format.
		assertEquals("Free A star map poster 4", text(info, R.id.tournamentEntryFeeData) + " "
				+ text(info, R.id.tournamentPrizeData) + " " + text(info, R.id.tournamentNumberOfQuestionsData));
		assertEquals(Tournament.date(night().end), text(info, R.id.tournamentEndsData));
		info.findViewById(R.id.play).performClick();  // the terms are not ticked
		// With the terms unticked, play leaves the info screen on top.
		assertSame(info, RunApp.follow(info, false));
		((CheckBox) info.findViewById(R.id.termsCheck)).setChecked(true);
		info.findViewById(R.id.play).performClick();
		Activity question = RunApp.follow(info, false);
		assertTrue(question instanceof TournamentQuestion);

		// Round 2 is answered wrong and the others right, which gives 3 of 4 and the per-round
		// record 1, 0, 1, 1.
		for (int round = 1; round <= 4; round++) {
			assertEquals(round + "/4", text(question, R.id.questionNumber));
			assertEquals(night().questions.get(round - 1).question.text, text(question, R.id.question));
			question = answer(question, round, round != 2);
		}

		assertTrue(question instanceof TournamentResults);
		assertEquals("3 of 4", text(question, R.id.tournamentCorrectAnswersData));
		assertEquals("1 of 1", text(question, R.id.tournamentCurrentRankingData));
		assertEquals(List.of(1, 0, 1, 1), List.of(right(1), right(2), right(3), right(4)));
		// ann is alone on the board, with the score the server computed for her entry.
		assertEquals(List.of("1 ann " + night().entry(server.player("ann")).score()), rows(question, R.id.listLeaderboard));
	}

	// ---- points, levels and rankings

	@Test
	public void aDrawGivesBothTenPointsMoreAndTheLevelFollowsThePoints() throws Exception {
		play("ann", "bob", 2, 2);  // 8 - 8: 5 * 8 + 10 = 50 each
		// cid at 100 ranks above both, so ann is No. 2 of 3 in the all-time list.
		server.setPoints("cid", 100);
		Activity stats = statistics();
		assertEquals("50", text(stats, R.id.ss11_pointsTop));
		assertEquals("Level: 1", text(stats, R.id.ss11_level));
		// Level 2 starts at 100 points, as the levels list shows below, so 50 are missing.
		assertEquals("Points to the next level: 50", text(stats, R.id.ss11_rank));
		assertEquals("No. 2 of 3 players", text(stats, R.id.ss11_rank_number));
		// Tied players share a rank.
		assertEquals(List.of("1 ann 50", "1 bob 50"), rows(stats, R.id.listTopPlayers));
		assertEquals(List.of("1 cid 100", "2 ann 50", "2 bob 50"), page(stats, R.id.buttonAlltime, R.id.listTopPlayers3));

		stats.findViewById(R.id.ss11_bluearea).performClick();  // the ranks and levels
		ListView levels = stats.findViewById(R.id.listRanksLevels);
		assertTrue(levels.isShown());
		// Level 1 starts at 0 points, level 2 at 100.
		assertEquals("1 0", texts(levels.getAdapter().getView(0, null, levels)));
		assertEquals("2 100", texts(levels.getAdapter().getView(1, null, levels)));
	}

	@Test
	public void theDayAndWeekCountOnlyGamesFinishedInThemAndGivingUpLetsTheOtherWin() throws Exception {
		play("ann", "bob", 4, 0);  // 100 - 0, then moved back 3 days
		play("bob", "cid", 3, 1);  // 80 - 20, then moved back 10 days
		// get(0) is taken as ann against bob and get(1) as bob against cid, so the map must give
		// its values in the order the games were made.
		List<Game> games = new ArrayList<Game>(server.state().games.values());
		// updated is in milliseconds: 3 days back leaves the game out of today but in this week,
		// 10 days back out of both.
		games.get(0).updated -= 3 * 24 * 3600 * 1000L;
		games.get(1).updated -= 10 * 24 * 3600 * 1000L;
		// The give-up ends now, so its 20 points are the only ones in the day list.
		server.call("cid", "cancelGameASync", "gameId", String.valueOf(server.startGame("cid", "ann")));  // ann wins: 20

		Activity stats = statistics();
		// 120 = 100 from the old win plus 20 from the give-up.
		assertEquals("120", text(stats, R.id.ss11_pointsTop));
		assertEquals(List.of("1 ann 20"), rows(stats, R.id.listTopPlayers));
		assertEquals(List.of("1 ann 120"), page(stats, R.id.buttonWeeks, R.id.listTopPlayers2));
		assertEquals(List.of("1 ann 120", "2 bob 80", "3 cid 20"), page(stats, R.id.buttonAlltime, R.id.listTopPlayers3));
		// Only ann's 16 right answers are listed; bob's game from 10 days back is not.
		assertEquals(List.of("1 ann 16"), page(stats, R.id.buttonNewQuestions, R.id.listTopPlayers4));
	}

	// ---- the pro gate

	@Test
	public void aPlayerNotProOnTheServerGetsTheShopPromptForAGameFromTheStatistics() throws Exception {
		play("ann", "bob", 4, 2);
		Activity stats = statistics();
		tap(stats, R.id.listTopPlayers, 0);  // himself: nothing
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		stats.findViewById(R.id.buttonAlltime).performClick();
		RunApp.task.get(stats).pause(); // the all-time list comes back while the screen is paused, and is dropped
		RunApp.follow(stats, false);
		RunApp.task.get(stats).resume();

		tap(stats, R.id.listTopPlayers, 1);
		// For another player, a player not pro gets the no-pro message, and OK opens the shop
		// instead of a game; the server still holds only the one game.
		assertEquals(stats.getString(R.string.ss11_no_pro), text(ShadowDialog.getLatestDialog(), R.id.txt));
		button(ShadowDialog.getLatestDialog(), "OK").performClick();
		assertEquals(SS12InAppActivity.class.getName(), shadowOf(stats).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, server.state().games.size());
	}

	@Test
	public void aProPlayerConfirmsAndTheNewGameOpensItsTopics() throws Exception {
		play("ann", "bob", 4, 2);
		// With pro set on the server, the same tap asks to confirm a game against bob, and OK
		// makes it.
		server.setPro("ann", true);
		Activity stats = statistics();

		tap(stats, R.id.listTopPlayers, 1);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(text(confirm, R.id.txt).contains("bob"));
		button(confirm, "OK").performClick();

		assertTrue(RunApp.follow(stats, false) instanceof SS7ChooseTopicsActivity);
		// The game played above is 1, so the new one is 2, with ann as a and unfinished.
		Game game = server.state().games.get(2);
		assertEquals("ann bob false", game.a.username + " " + game.b.username + " " + game.finished);
	}

	// ---- tournament rounds and results

	@Test
	public void theServerTakesATimeUpAsWrongAndRanksTheFasterPlayerFirst() throws Exception {
		// bob plays tournament 2 through server.call: round 1 right after 99 seconds, the others
		// right after 1.5.
		server.call("bob", "getInitiateTournament", "tournamentId", "2");
		for (int round = 1; round <= 4; round++) {
			server.call("bob", "get1TournamentQuestion", "tournamentId", "2", "round", String.valueOf(round));
			server.call("bob", "send1TournamentAnswer", "tournamentId", "2", "round", String.valueOf(round), "answer",
					String.valueOf(night().questions.get(round - 1).correctPosition()), "seconds", round == 1 ? "99" : "1.5");
		}
		Activity question = startTournament(2);

		// follow runs at most 4 times while the screen still shows a question other than 2/4;
		// round 1 must end on its own when the app's clock runs out.
		for (int i = 0; i < 4 && !text(question, R.id.questionNumber).equals("2/4"); i++)
			question = RunApp.follow(question, false);  // the player waits until the clock has run out
		// The timed-out round is stored as answer 5, outside positions 1 to 4.
		assertEquals(Integer.valueOf(5), night().entry(server.player("ann")).answers.get(0));
		assertEquals("2/4", text(question, R.id.questionNumber));
		for (int round = 2; round <= 4; round++) question = answer(question, round, true);

		assertEquals("3 of 4", text(question, R.id.tournamentCorrectAnswersData));
		assertEquals("2 of 2", text(question, R.id.tournamentCurrentRankingData));
		List<String> board = rows(question, R.id.listLeaderboard);
		assertEquals("1 bob 88", board.get(0));  // 10 + 0 seconds left, then 3 x (10 + 16)
		assertTrue(board.get(1).startsWith("2 ann "));
	}

	@Test
	public void theInfoContinuesAStartedTournamentWaitsForOneToComeAndShowsTheResultsOfOneOver() throws Exception {
		// ann starts tournament 1 and answers round 1; an answer for round 3 is sent before round
		// 3 was asked.
		server.call("ann", "getInitiateTournament", "tournamentId", "1");
		server.call("ann", "get1TournamentQuestion", "tournamentId", "1", "round", "1");
		server.call("ann", "send1TournamentAnswer", "tournamentId", "1", "round", "1", "answer", "5", "seconds", "4");
		server.call("ann", "send1TournamentAnswer", "tournamentId", "1", "round", "3", "answer", "1", "seconds", "4");

		Activity info = info(1);
		assertEquals(info.getString(R.string.tournament_info_play), text(info, R.id.termsOtherText));
		info.findViewById(R.id.play).performClick();
		Activity question = RunApp.follow(info, false);
		assertEquals("2/5", text(question, R.id.questionNumber));
		// One answer is stored, so the server kept round 1 and not the early round 3, and the info
		// continues at 2/5.
		assertEquals(1, server.state().tournaments.get(1).entry(server.player("ann")).answers.size());

		// Tournament 3 has not begun: the info asks to wait and hides play.
		info = info(3);
		assertEquals(info.getString(R.string.tournament_info_please_wait), text(info, R.id.termsOtherText));
		assertFalse(info.findViewById(R.id.play).isShown());

		// For tournament 4, play opens its results with no rank for ann, shown as -.
		info = info(4);
		info.findViewById(R.id.play).performClick();
		Activity results = RunApp.follow(info, false);
		assertTrue(results instanceof TournamentResults);
		assertEquals("-", text(results, R.id.tournamentCurrentRankingData));
	}

	// ---- helpers

	/** a whole game: a starts, each answers the given number of questions right in each round */
	private void play(String a, String b, int rightA, int rightB) {
		int id = server.startGame(a, b);
		// a opens, then each player plays two turns in a row, eight in all and four each; ann with
		// 4 right each time gets 16.
		for (String p : new String[] { a, b, b, a, a, b, b, a }) server.playTurn(p, id, p.equals(a) ? rightA : rightB);
	}

	private Activity games() throws Exception {
		// With the stored login, launch opens the games list directly.
		Activity games = RunApp.follow(RunApp.launch(), false);
		assertTrue(games instanceof SS3GamesUpdatedActivity);
		return games;
	}

	private Activity statistics() throws Exception {
		Activity games = games();
		games.findViewById(R.id.buttonRight).performClick();
		Activity stats = RunApp.follow(games, false);
		assertTrue(stats instanceof SS11StatisticActivity);
		return stats;
	}

	private Activity info(int tournamentId) throws Exception {
		return RunApp.follow(RunApp.start(new Intent(RuntimeEnvironment.getApplication(), TournamentInfo.class)
				.putExtra("tournamentId", tournamentId)), false);
	}

	private Activity startTournament(int tournamentId) throws Exception {
		Activity info = info(tournamentId);
		((CheckBox) info.findViewById(R.id.termsCheck)).setChecked(true);
		info.findViewById(R.id.play).performClick();
		return RunApp.follow(info, false);
	}

	private Tournament night() {
		// Read fresh on each call, so its entries show the answers given since.
		return server.state().tournaments.get(2);
	}

	private int right(int round) {
		return night().entry(server.player("ann")).right(round) ? 1 : 0;
	}

	/** taps the right answer of the tournament question (or a wrong one) */
	private Activity answer(Activity question, int round, boolean right) throws Exception {
		// correctPosition is 1 to 4; a wrong tap takes correct % 4 + 1, so 4 gives 1 and 2 gives
		// 3, and the array index is one less.
		int correct = night().questions.get(round - 1).correctPosition();
		int[] boxes = { R.id.answer_1, R.id.answer_2, R.id.answer_3, R.id.answer_4 };
		question.findViewById(boxes[(right ? correct : correct % 4 + 1) - 1]).performClick();
		return RunApp.follow(question, false);
	}

	/** taps a list's row as a user does; @return the screen then on top */
	private Activity tap(Activity screen, int listId, int position) throws Exception {
		ListView list = screen.findViewById(listId);
		// The row view comes from the adapter as the list would build it, and the position is also
		// passed as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return RunApp.follow(screen, false);
	}

	/** taps a top's tab; @return its rows */
	private List<String> page(Activity stats, int tab, int listId) throws Exception {
		stats.findViewById(tab).performClick();
		RunApp.follow(stats, false);
		assertTrue(stats.findViewById(listId).isShown());
		return rows(stats, listId);
	}

	/** the visible texts of each row of a list */
	private static List<String> rows(Activity screen, int listId) {
		ListView list = screen.findViewById(listId);
		List<String> rows = new ArrayList<String>();
		// getView without a convertView builds a fresh row for every position, shown on screen or
		// not.
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	private static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		// trim drops the space collect puts before the first text.
		return out.toString().trim();
	}

	private static void collect(View view, StringBuilder out) {
		// A view that is not VISIBLE is skipped with all its children, so hidden labels stay out
		// of the rows.
		if (view.getVisibility() != View.VISIBLE) return;
		// Empty texts add nothing, so rows never hold double spaces.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(' ').append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
	}
}
