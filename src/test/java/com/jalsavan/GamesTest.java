/*
 * Robolectric tests that drive the games list, the new-game screen and the Facebook friends screen
 * as ann against a GameServer started for each test, then check both the screens and the server's
 * records. setUp seeds three players; tearDown stops the server and clears the Facebook system
 * properties one test sets. Most tests log ann in through games(), move between screens by
 * clicking views and calling RunApp.follow, and read results back through the tiles, topics and
 * names helpers.
 */
package com.jalsavan;

import static com.jalsavan.RunApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.Game;
import server.GameServer;

/**
 * J9-J16: the games list (SS3), a new game (SS4: random, by username, with a friend, by level) and the Facebook
 * friends (SS5), as ann, logged in, runs them against the stand-in server; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

	/**
	 * Replaced in every setUp and stopped in tearDown, so no players, games, groups or friends
	 * carry over from one test to the next.
	 */
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = RunApp.startHostForSS3();
		server.addPlayer("ann@example.org", "secret1", "ann", "f");
		// Only ann accepts the terms; she is the one who logs in, while bob and cy act only
		// through server calls.
		server.setTermsAccepted("ann", true);
		server.addPlayer("bob@example.org", "secret2", "bob", "m");
		server.addPlayer("cy@example.org", "secret3", "cy", "m");
	}

	@After
	public void tearDown() {
		server.stop();
		// System properties last for the whole JVM, so the Facebook id and friends set by one test
		// would otherwise reach every later test, even when that test failed before its end.
		System.clearProperty("facebook.id");
		System.clearProperty("facebook.friends");
	}

	// ---- the jobs

	@Test
	public void gamesListHasATabPerGroupWithItsGamesTurnCountsAndBubblesAndRefreshesOnPull() throws Exception {
		movies();
		// Standard ends with three running games: this one (ann's turn after bob played), the next
		// one (started by ann, not yet played, so also her turn) and one waiting for cy; the tab
		// count counts only ann's turns, which gives Standard (2).
		server.playTurn("bob", server.startGame("bob", "ann"), 2);
		server.startGame("ann", "bob");
		server.playTurn("ann", server.startGame("ann", "cy"), 3);
		// cy starts a game and gives it up at once, so it shows in the finished list as "cy gave
		// up" and not among the running tiles.
		server.call("cy", "cancelGameASync", "gameId", String.valueOf(server.startGame("cy", "ann")));
		// A game in group 7 goes to the Movies tab, where it is ann's turn, hence Movies (1).
		server.call("ann", "startNewGameAgainstPlayerASync", "opponent", "bob", "group", "7");
		// The two settings switches decide the page's chat bubble (hidden) and new-tournament
		// button (shown).
		server.settings().chatScreen = false;
		server.settings().tournamentScreen = true;

		Activity ss3 = games();

		// Only the first two tabs are compared, since further tabs may follow them.
		assertEquals(List.of("Standard (2)", "Movies (1)"), tabs(ss3).subList(0, 2));
		View page = page(ss3);
		assertEquals(List.of("bob: Your turn - round 1", "bob: Your turn - round 1", "cy: Waiting for cy"),
				tiles(page, R.id.ll));
		assertEquals(List.of("cy: cy gave up"), tiles(page, R.id.fg));
		assertEquals(View.INVISIBLE, page.findViewById(R.id.chatBubble).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.newTournament).getVisibility());

		// A new game that cy starts and plays makes it ann's turn; after the pull it becomes the
		// third counted turn and heads the running list.
		server.playTurn("cy", server.startGame("cy", "ann"), 1);
		pull(page.findViewById(R.id.swipeRefreshLayout));
		RunApp.follow(ss3, false);

		assertEquals("Standard (3)", tabs(ss3).get(0));
		assertEquals("cy: Your turn - round 1", tiles(page(ss3), R.id.ll).get(0));
	}

	@Test
	public void tappingAGameOpensItAndBackLeadsToTheGamesAgain() throws Exception {
		int game = server.startGame("bob", "ann");
		Activity ss3 = games();

		tile(ss3).performClick();
		// The games list is paused and stopped rather than finished, which is why back can return
		// to it while SS6 is destroyed.
		Activity ss6 = RunApp.follow(ss3, false); // the games list is paused and stopped

		assertTrue(ss6 instanceof SS6RunningGameActivity);
		// The tapped tile hands its game's id to SS6 as a string extra.
		assertEquals(String.valueOf(game), ss6.getIntent().getStringExtra("gameId"));
		ss6.onBackPressed();
		assertTrue(RunApp.follow(ss6, false) instanceof SS3GamesUpdatedActivity);
		assertTrue(ss6.isDestroyed());
	}

	@Test
	public void theGamesAreDueForAnUpdateHalfAMinuteAfterTheyWereCached() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("jalsavan_prefs", 0);
		// The key carries the group id 1; an entry 10 s old is not due and one 65 s old is, so the
		// threshold lies between the two.
		prefs.edit().putLong("prefs_games_TimeMillis1", System.currentTimeMillis() - 10000).commit();
		assertFalse(Cache.isTimeForGameUpdate(1));
		prefs.edit().putLong("prefs_games_TimeMillis1", System.currentTimeMillis() - 65000).commit();
		assertTrue(Cache.isTimeForGameUpdate(1));
	}

	@Test
	public void backAsksWhetherToQuitAndNoStays() throws Exception {
		Activity ss3 = games();

		ss3.onBackPressed();
		// answer presses the named dialog button and returns the dialog's message, as the
		// assertions here use it.
		assertEquals(text(R.string.ss3_quit), answer("Cancel"));

		// After Cancel no new screen starts, the list is not finishing and the dialog is gone.
		assertSame(ss3, RunApp.follow(ss3, false));
		assertFalse(ss3.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void randomGameWithAPlayerOfTheGroupOpensTheTopicsOfTheNewGame() throws Exception {
		movies();
		Activity ss3 = games();
		// Tab 1 is Movies, so the random game is asked for in group 7.
		tab(ss3, 1);

		Activity ss7 = random(newGame(ss3));

		assertTrue(ss7 instanceof SS7ChooseTopicsActivity);
		Game game = server.games("ann").get(0);
		assertEquals(String.valueOf(game.id), ss7.getIntent().getStringExtra("gameId"));
		assertTrue(game.random && game.a.username.equals("ann") && game.b.username.equals("bob"));
		assertEquals(7, game.groupId);
		// The topic slots show the first round's offered topics in their order, and as a set they
		// are exactly the three topics given to group 7 in movies().
		assertEquals(game.round(1).offered, topics(ss7));
		assertEquals(Set.of(1, 2, 3), new HashSet<>(topics(ss7)));
	}

	@Test
	public void gameAgainstAUsernameAfterTheServerRefusesAnUnknownOne() throws Exception {
		Activity ss4 = newGame();
		EditText username = ss4.findViewById(R.id.username);

		// An unknown name still goes through the confirm dialog; the refusal comes back as a
		// toast, and no game is created.
		username.setText("nobody");
		ss4.findViewById(R.id.usernameGame).performClick();
		answer("OK");
		assertSame(ss4, RunApp.follow(ss4, false));
		assertEquals("There is no player called nobody.", toast());
		assertTrue(server.games("ann").isEmpty());

		username.setText("cy");
		ss4.findViewById(R.id.usernameGame).performClick();
		assertEquals("Start a new game against cy?", answer("OK"));
		Activity ss7 = RunApp.follow(ss4, false);

		assertTrue(ss7 instanceof SS7ChooseTopicsActivity);
		assertEquals("cy", server.games("ann").get(0).b.username);
	}

	@Test
	public void friendsListStartsAGameAndDeletesAFriend() throws Exception {
		server.addFriend("ann", "bob");
		server.addFriend("ann", "cy");
		Activity ss4 = newGame();
		ListView friends = ss4.findViewById(R.id.listFriends);
		assertEquals(List.of("bob", "cy"), names(friends));

		// getView with a null convertView builds a fresh row for position 1 (cy); its delete
		// button still goes through the adapter's listener.
		friends.getAdapter().getView(1, null, friends).findViewById(R.id.delete).performClick();
		assertEquals("Remove cy from your friends?", answer("OK"));
		RunApp.follow(ss4, false);
		assertEquals(List.of("bob"), names(friends));
		// The server keeps friends as player ids, so after the delete only bob's id is left.
		assertEquals(Set.of(server.player("bob").id), server.player("ann").friends);

		friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
		assertEquals("Start a new game against bob?", answer("OK"));
		assertTrue(RunApp.follow(ss4, false) instanceof SS7ChooseTopicsActivity);
		assertEquals("bob", server.games("ann").get(0).b.username);
	}

	@Test
	public void searchByLevelOffersTheShopToAPlayerWhoIsNotPro() throws Exception {
		Activity ss4 = newGame();

		ss4.findViewById(R.id.searchLevel).performClick();

		assertEquals(text(R.string.ss4_no_pro), answer("OK"));
		// OK on the not-pro dialog starts the in-app shop screen.
		assertEquals(SS12InAppActivity.class.getName(), shadowOf(ss4).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchByLevelListsTheOnlinePlayersInTheRangeToAProPlayer() throws Exception {
		server.setPro("ann", true);
		server.addPlayer("dee@example.org", "secret4", "dee", "f");
		server.addPlayer("eve@example.org", "secret5", "eve", "f");
		server.setPoints("bob", 300); // level 3
		server.setPoints("eve", 600); // level 4
		server.setPoints("dee", 600); // level 4, not online
		server.setPoints("cy", 4500); // level 10
		// dee is never marked seen, so she is offline and left out although her points match
		// eve's; cy is seen but outside the picked range.
		for (String name : new String[] { "bob", "eve", "cy" }) server.seen(name);
		Activity ss4 = newGame();

		((NumberPicker) ss4.findViewById(R.id.numberPicker1)).setValue(3);
		((NumberPicker) ss4.findViewById(R.id.numberPicker2)).setValue(4);
		ss4.findViewById(R.id.searchLevel).performClick();
		RunApp.follow(ss4, false);

		assertEquals(Set.of("bob", "eve"), new HashSet<>(names(ss4.findViewById(R.id.listPlayers))));
	}

	@Test
	public void facebookFriendsWhoPlayAreListedAndOneTapStartsAGame() throws Exception {
		// gus is a Facebook friend who plays, zed is a friend with no account, and hal plays but
		// is not a friend, so only gus should be listed.
		System.setProperty("facebook.id", "fb-fay");
		System.setProperty("facebook.friends", "fb-gus,fb-zed");
		String fay = server.addFbPlayer("fb-fay", "local-token-fb-fay", "fay", "f", "").userId();
		server.setTermsAccepted("fay", true);
		server.addFbPlayer("fb-gus", "token-gus", "gus", "m", "");
		server.addFbPlayer("fb-hal", "token-hal", "hal", "m", "");
		// fay's login is stored directly instead of through games(), so the start leads to the
		// games list as her.
		LocalStorage.setInitialLanguageSetupDone(true);
		LocalStorage.setFbLogin("fb-fay", "", "fay", "f", "local-token-fb-fay");
		LocalStorage.setUserId(fay);
		LocalStorage.setUserLogin(true);
		Activity ss4 = newGame(RunApp.games());

		ss4.findViewById(R.id.facebook).performClick();
		Activity ss5;
		// While this thread holds the server's state lock the server's answer is kept back, so SS5
		// is started and paused before it arrives; follow then lets it land while the screen is
		// paused, and the list must still be filled after resume.
		synchronized (server.state()) { // the server is slow: the notification shade is pulled down before its answer
			ss5 = RunApp.start(shadowOf(ss4).getNextStartedActivity());
			RunApp.task.get(ss5).pause();
		}
		RunApp.follow(ss5, false);
		RunApp.task.get(ss5).resume();
		ListView players = ss5.findViewById(R.id.listFacebookPlayers);
		assertEquals(List.of("gus"), names(players));

		players.performItemClick(players.getAdapter().getView(0, null, players), 0, 0);
		Activity ss7 = RunApp.follow(ss5, false);

		assertTrue(ss7 instanceof SS7ChooseTopicsActivity);
		Game game = server.games("fay").get(0);
		assertEquals("gus", game.b.username);
		assertEquals(game.round(1).offered, topics(ss7));
	}

	// ---- the rules

	@Test
	public void eachTabListsTheGamesOfItsGroupAndCountsItsTurns() throws Exception {
		movies();
		server.startGame("bob", "ann");
		server.call("ann", "startNewGameAgainstPlayerASync", "opponent", "bob", "group", "7");
		server.call("bob", "postChatASync", "opponent", "ann", "text", "hi");
		// With no tournaments the page's tournament notification stays hidden.
		server.state().tournaments.clear();
		Activity ss3 = games();
		// A game bob started but has not played waits on bob, so Standard counts no turns and its
		// title has no number.
		assertEquals(List.of("bob: Waiting for bob"), tiles(page(ss3), R.id.ll));

		tab(ss3, 1);

		// Choosing a tab also stores its group as the active group.
		assertEquals(7, LocalStorage.getActiveGroup());
		assertEquals(List.of("bob: Your turn - round 1"), tiles(page(ss3), R.id.ll));
		assertEquals(List.of("Standard", "Movies (1)"), tabs(ss3).subList(0, 2));
		assertEquals(View.INVISIBLE, page(ss3).findViewById(R.id.tournamentNotification).getVisibility()); // no tournament
		assertTrue(page(ss3).findViewById(R.id.chatBubble2).hasOnClickListeners()); // bob's message: its glow leads to the chat
	}

	@Test
	public void aRandomGameWithNobodyElseInTheGroupGetsTheServersMessage() throws Exception {
		server.addGroup(8, "Quiz night", true, 1, 2, 3);
		server.addToGroup("ann", 8);
		Activity ss3 = games();
		tab(ss3, 1);
		Activity ss4 = newGame(ss3);

		// Random stays on SS4 when no one else in the group can be matched; quiz night holds only
		// ann.
		assertSame(ss4, random(ss4));

		assertEquals("No opponent is free right now. Please try again later.", toast());
		assertTrue(server.games("ann").isEmpty());
	}

	@Test
	public void onlyTheServersRecordMakesAPlayerPro() throws Exception {
		// bob is marked seen so that a search would find someone if it were allowed.
		server.seen("bob");
		Activity ss4 = newGame();
		// Only the local pro flag is set; the server still records ann as not pro and refuses, so
		// no player list is built.
		LocalStorage.setIsProUser(1);

		ss4.findViewById(R.id.searchLevel).performClick();
		RunApp.follow(ss4, false);

		assertEquals("Searching players by level is a pro feature.", toast());
		assertNull(((ListView) ss4.findViewById(R.id.listPlayers)).getAdapter());
	}

	// ---- helpers

	private void movies() {
		// Group 7 must exist before players join it; its topics 1, 2 and 3 are what random games
		// in it offer.
		server.addGroup(7, "Movies", true, 1, 2, 3);
		server.addToGroup("ann", 7);
		server.addToGroup("bob", 7);
	}

	/** ann logs in (the stored login of StartTest) and the start leads to the games list */
	private Activity games() throws Exception {
		// ann's id and password go into the stored login, so the start skips the login screen.
		StartTest.storeLogin(server.player("ann").userId(), "secret1");
		return RunApp.games();
	}

	private Activity newGame() throws Exception {
		return newGame(games());
	}

	private static Activity newGame(Activity ss3) throws Exception {
		// The new-game button sits on the current tab's page, so the new game belongs to that
		// tab's group.
		page(ss3).findViewById(R.id.newGame).performClick();
		Activity ss4 = RunApp.follow(ss3, false);
		assertTrue(ss4 instanceof SS4NewGameActivity);
		return ss4;
	}

	private static Activity random(Activity ss4) throws Exception {
		ss4.findViewById(R.id.random).performClick();
		return RunApp.follow(ss4, false);
	}

	/** the game tiles of a list of the page (R.id.ll running, R.id.fg finished): "opponent: box text" */
	private static List<String> tiles(View page, int list) {
		List<String> tiles = new ArrayList<>();
		ViewGroup rows = page.findViewById(list);
		// Each row can hold several tiles; only visible ones count, so a row with one hidden slot
		// adds a single entry.
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++)
				if (row.getChildAt(j).getVisibility() == View.VISIBLE)
					tiles.add(text(row.getChildAt(j), R.id.username) + ": " + text(row.getChildAt(j), R.id.turn));
		}
		return tiles;
	}

	@SuppressWarnings("unchecked")
	private static List<Integer> topics(Activity ss7) {
		List<Integer> topics = new ArrayList<>();
		// Slots category_1 to category_9 are looked up by name; slots without a tag are skipped,
		// so the list keeps slot order and holds only the shown topics.
		for (int i = 1; i <= 9; i++) {
			Object tag = ss7.findViewById(ss7.getResources().getIdentifier("category_" + i, "id", ss7.getPackageName())).getTag();
			if (tag != null) topics.add(Integer.valueOf(((Map<String, String>) tag).get("topic")));
		}
		return topics;
	}
}
