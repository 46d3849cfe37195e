/*
 * Robolectric tests that drive the settings screen and the profile, group, suggestion and help
 * screens reached from it, against the local game server, through the shared helpers of RunApp.
 * Before each test, setUp starts the server, stores ann's login and adds bob. Each test then
 * reaches the settings from the games list by tapping and following, and checks the outcome in
 * three places: the app's views and LocalStorage, the server's recorded state, and Robolectric's
 * shadows of sounds, notifications and web views. After each test, tearDown stops the server and
 * resets the help unread count and the language tag that the tests change.
 */
package com.jalsavan;

import static com.jalsavan.RunApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.freshchat.consumer.sdk.Freshchat;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.GameServer;
import server.State;

/** J24 settings, J25 profile, J26 manage groups, J27 suggest a question, J28 help: ann, logged in, and bob. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * One server per test: it is started in setUp and stopped in tearDown, and every assertion on
	 * server state reads it.
	 */
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		// The games list keeps the time of its last tap on a clock that Robolectric starts anew in
		// each test, so that time is reset here before any tap.
		server = RunApp.startHostForSS3();
		// With a stored login the launch goes straight to the games list, which games() asserts.
		// bob is a second player for blocking, profiles and chat, and is never logged in.
		StartTest.storeLogin(server.addPlayer("ann@example.org", "secret1", "ann", "female").userId(), "secret1");
		server.setTermsAccepted("ann", true);
		server.addPlayer("bob@example.org", "secret2", "bob", "male");
	}

	@After
	public void tearDown() {
		server.stop();
		// The unread count and the language tag are changed by some tests, so they are put back
		// for the next test.
		Freshchat.setUnreadCount(RuntimeEnvironment.getApplication(), 0);
		OneSignal.deleteTag("language");
	}

	// ---- the jobs

	@Test
	public void j24SettingsKeepTheTogglesAndSendTheBlockAndTheFeedbackToTheServer() throws Exception {
		Activity ss10 = settings();

		// One tap on each toggle must turn it off, so both start enabled. The new value is in
		// LocalStorage at once, with no server round trip to wait for.
		ss10.findViewById(R.id.sound_button).performClick();
		ss10.findViewById(R.id.notifications_button).performClick();
		assertFalse(LocalStorage.getEnabledSound());
		assertFalse(LocalStorage.getEnabledNotifications());

		type(ss10, R.id.usernameBlock, "bob");
		ss10.findViewById(R.id.block).performClick();
		// The block is only sent after OK. answer returns the box's text, and follow lets the
		// server call finish before the server's state is read.
		assertEquals("Block bob? You will no longer get games or messages from this player.", answer("OK"));
		RunApp.follow(ss10, false);
		assertEquals(Set.of(server.player("bob").id), server.player("ann").blocked);
		// The block is checked from bob's side too: his chat message to ann is refused with the
		// server's text.
		assertEquals("You can't chat with ann.", server.call("bob", "postChatASync", "opponent", "ann", "text", "hi").optString("msg"));
		assertEquals("", text(ss10, R.id.usernameBlock));

		// The ampersand must reach the server unchanged, because the stored feedback is compared
		// whole.
		type(ss10, R.id.emailText, "Great game & thanks!");
		ss10.findViewById(R.id.emailOk).performClick();
		RunApp.follow(ss10, false);
		State.Feedback feedback = server.feedback().get(0);
		assertEquals("ann: Great game & thanks!", feedback.player.username + ": " + feedback.text);
		assertEquals("", text(ss10, R.id.emailText));

		// Back from the settings leads to the games list under it.
		ss10.onBackPressed();
		assertTrue(RunApp.follow(ss10, false) instanceof SS3GamesUpdatedActivity);
	}

	@Test
	public void j25TheProfileFromEachPlaceShowsThePlayerAndGoesBackThere() throws Exception {
		// bob gets a picture on the server, so his profile shows a loaded picture (-1), while
		// ann's shows a drawable resource. The game, the friendship and the chat message put bob
		// into the games list, the new-game friends list and the chat partner list.
		server.setProfilePic("bob", true);
		int game = server.startGame("bob", "ann");
		server.addFriend("ann", "bob");
		server.call("bob", "postChatASync", "opponent", "ann", "text", "hi");
		Activity ss3 = games();

		// The tile's avatar opens bob's profile, and its right button opens the chat with him.
		// Back then goes chat, profile, games list in that order.
		Activity ss16 = tap(ss3, tile(ss3).findViewById(R.id.avatarLayout));
		assertEquals("bob", text(ss16, R.id.profileUsername));
		assertEquals(-1, picture(ss16));  // the server's picture
		Activity ss9 = tap(ss16, ss16.findViewById(R.id.buttonRight));
		assertEquals("bob", ss9.getIntent().getStringExtra("opponentUsername"));
		ss9.onBackPressed();
		ss16 = RunApp.follow(ss9, false);
		assertEquals("bob", text(ss16, R.id.profileUsername));
		ss16.onBackPressed();
		ss3 = RunApp.follow(ss16, false);

		// Tapping the tile itself opens the game. Both avatars there lead to a profile and back to
		// the same game, as the gameId check confirms.
		Activity ss6 = tap(ss3, tile(ss3));
		ss6 = profile(ss6, ss6.findViewById(R.id.avatarLayout), "bob", SS6RunningGameActivity.class);
		ss6 = profile(ss6, ss6.findViewById(R.id.own_avatarLayout), "ann", SS6RunningGameActivity.class);
		assertEquals(String.valueOf(game), ss6.getIntent().getStringExtra("gameId"));

		// games() launches the app again each time, so each place below is reached from a new
		// games list on top of the task.
		ss3 = games();
		Activity ss4 = tap(ss3, page(ss3).findViewById(R.id.newGame));
		ListView friends = ss4.findViewById(R.id.listFriends);
		profile(ss4, friends.getAdapter().getView(0, null, friends).findViewById(R.id.avatarLayout), "bob", SS4NewGameActivity.class);

		ss3 = games();
		Activity ss15 = tap(ss3, page(ss3).findViewById(R.id.chatBubble));
		ListView partners = ss15.findViewById(R.id.listChatPartners);
		profile(ss15, partners.getAdapter().getView(0, null, partners).findViewById(R.id.avatarLayout), "bob", SS15ChatPartnerActivity.class);

		ss3 = games();
		Activity ss11 = tap(ss3, ss3.findViewById(R.id.buttonRight));
		ss11 = tap(ss11, ss11.findViewById(R.id.buttonAlltime));
		ListView top = ss11.findViewById(R.id.listTopPlayers3);
		// The test expects bob in the second row of the all-time list.
		View bob = top.getAdapter().getView(1, null, top);
		assertEquals("bob", ((TextView) bob.findViewById(R.id.usernamePlayer)).getText().toString());
		profile(ss11, bob.findViewById(R.id.avatarLayout), "bob", SS11StatisticActivity.class);

		Activity ss10 = settings();
		ss16 = tap(ss10, ss10.findViewById(R.id.manageProfile));
		assertEquals("ann", text(ss16, R.id.profileUsername));
		assertEquals(R.drawable.ss99_avatar_neutral_id_male2, picture(ss16));  // ann has no picture on the server
		// On one's own profile the chat button is not clickable.
		assertFalse(ss16.findViewById(R.id.buttonRight).isClickable());  // no chat with oneself
		ss16.onBackPressed();
		assertTrue(RunApp.follow(ss16, false) instanceof SS10SettingsActivity);
	}

	@Test
	public void j26LeavingAGroupTakesItFromTheListTheServerAndTheGamesTabs() throws Exception {
		// ann joins groups 7 and 8 and also keeps group 1, as the server's set below shows. The
		// group list shows only 7 and 8.
		server.addGroup(7, "Movies", true, 1, 2, 3);
		server.addGroup(8, "Quiz night", true, 1, 2, 3);
		server.addToGroup("ann", 7);
		server.addToGroup("ann", 8);
		Activity ss10 = settings();
		Activity ss19 = tap(ss10, ss10.findViewById(R.id.manageGroups));
		ListView groups = ss19.findViewById(R.id.listGroups);
		assertEquals(List.of("Movies", "Quiz night"), names(groups));

		// The first row is Movies, and its delete button asks for confirmation before leaving.
		groups.getAdapter().getView(0, null, groups).findViewById(R.id.delete).performClick();
		assertEquals("Do you really want to leave the group Movies?", answer("OK"));
		RunApp.follow(ss19, false);

		assertEquals(List.of("Quiz night"), names(groups));
		// After leaving, the server has 1 and 8. Back on the games list, the tabs start with
		// Standard and Quiz night, and Movies is gone.
		assertEquals(Set.of(1, 8), server.player("ann").groups);
		ss19.onBackPressed();
		ss10 = RunApp.follow(ss19, false);
		ss10.onBackPressed();
		List<String> tabs = tabs(RunApp.follow(ss10, false));
		assertEquals(List.of("Standard", "Quiz night"), tabs.subList(0, 2));
		assertFalse(tabs.contains("Movies"));
	}

	@Test
	public void j27ASuggestedQuestionReachesTheServer() throws Exception {
		server.addGroup(9, "Sounds of nature", true, 8, 5); // Animals, Music
		server.addToGroup("ann", 9);
		Activity ss10 = settings();
		// Group 9 is made active before the form opens so that the form lists its topics. Picking
		// "Music" is sent as category 5, as the expected string shows.
		LocalStorage.setActiveGroup(9);
		Activity ss14 = tap(ss10, ss10.findViewById(R.id.ownQuestion));

		fill(ss14, "Music", "Who wrote the Four Seasons?", "Vivaldi", "Bach", "Mozart", "Haydn", true);
		ss14.findViewById(R.id.submitx).performClick();
		RunApp.follow(ss14, false);

		State.Suggestion suggested = server.suggestions().get(0);
		assertEquals("ann 5 Who wrote the Four Seasons? [Vivaldi, Bach, Mozart, Haydn]", suggested.player.username + " "
				+ suggested.categoryId + " " + suggested.question + " " + List.of(suggested.answers));
		// After a successful send the form is cleared and the terms box unchecked, so the second
		// fill with no category has none picked.
		assertEquals("", text(ss14, R.id.question));
		assertFalse(((CheckBox) ss14.findViewById(R.id.termsCheck)).isChecked());
		fill(ss14, null, "Which bird hoots?", "Owl", "Duck", "Crow", "Wren", true);  // no topic picked this time
		ss14.findViewById(R.id.submitx).performClick();
		RunApp.follow(ss14, false);
		assertEquals(text(R.string.ss14_missing_category), RunApp.toast());
		// The second submit is refused with the toast, and the server still holds one suggestion.
		assertEquals(1, server.suggestions().size());
		ss14.onBackPressed();
		assertTrue(RunApp.follow(ss14, false) instanceof SS10SettingsActivity);
	}

	@Test
	public void j28HelpOpensTheFaqAndTheBadgeFollowsTheUnreadCount() throws Exception {
		Activity ss10 = settings();
		ImageView badge = ss10.findViewById(R.id.helpshiftNotification);
		assertEquals(View.INVISIBLE, badge.getVisibility());

		Freshchat.setUnreadCount(ss10, 2);
		RunApp.follow(ss10, false);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(R.drawable.ss99_notification_2, shadowOf(badge.getDrawable()).getCreatedFromResId());

		int opened = Freshchat.getFaqOpenCount();
		ss10.findViewById(R.id.contact).performClick();
		assertEquals(opened + 1, Freshchat.getFaqOpenCount());
		assertEquals(View.INVISIBLE, badge.getVisibility());
	}

	// ---- settings

	@Test
	public void aNewLanguageChangesOnTheServerAndHereReloadsTheGroupsAndRestartsTheScreen() throws Exception {
		Activity ss10 = settings();
		// The group is added after the settings opened, so only the reload on the language change
		// can bring Movies into the cached groups.
		server.addGroup(7, "Movies", true, 1, 2, 3);
		server.addToGroup("ann", 7);

		((Spinner) ss10.findViewById(R.id.language)).setSelection(2);  // German
		RunApp.follow(ss10, false);
		// The change button restarts the screen: the old one finishes and a new SS10 keeps the
		// selection at position 2.
		Activity again = tap(ss10, ss10.findViewById(R.id.changeLanguageBtn));

		assertEquals("de", server.player("ann").language);
		assertEquals("de de", LocalStorage.getLocale() + " " + LocalStorage.getLanguageForBackend());
		assertEquals("de", OneSignal.getSentTags().get("language"));
		assertEquals(List.of("Standard", "Movies"), new ArrayList<>(Cache.retrieveGroups().values()));
		assertTrue(ss10.isFinishing());
		assertTrue(again instanceof SS10SettingsActivity);
		assertEquals(2, ((Spinner) again.findViewById(R.id.language)).getSelectedItemPosition());
	}

	@Test
	public void theTogglesAreHeardBySoundsAndByThePushes() throws Exception {
		Activity ss10 = settings();
		// The tap that opened the settings played the click. clicked() polls because the sound
		// plays on its own thread.
		assertTrue(clicked());  // the tap on the settings button

		ss10.findViewById(R.id.sound_button).performClick();
		// Earlier plays are cleared so that only this tap counts. With the sound off it must stay
		// silent.
		shadowOf(Sounds.soundPool).clearPlayed();
		ss10.findViewById(R.id.termsPersonal).performClick();
		assertFalse(clicked());
		// Back closes the terms page that the tap opened, and the screen stays. Turning the sound
		// on again makes that tap itself play.
		ss10.onBackPressed();
		ss10.findViewById(R.id.sound_button).performClick();
		assertTrue(clicked());

		// With notifications off, a game push still posts a notification, under the id the test
		// expects (5, the push's g), with a vibration pattern of zeros and a channel that does not
		// vibrate.
		ss10.findViewById(R.id.notifications_button).performClick();
		PushBroadcastReceiver.prepareJsonForNotification(ss10.getApplicationContext(),
				new JSONObject("{t:'game', g:'5', group:1, o:'bob', alert:'bob played', badge:1}"), true);
		NotificationManager notifications = (NotificationManager) ss10.getSystemService(Context.NOTIFICATION_SERVICE);
		assertArrayEquals(new long[] { 0, 0 }, shadowOf(notifications).getNotification(5).vibrate);
		assertFalse(notifications.getNotificationChannel("jalsavan").shouldVibrate());
	}

	@Test
	public void theTermsPagesOpenInTheScreenAndBackClosesThemFirst() throws Exception {
		Activity ss10 = settings();

		ss10.findViewById(R.id.termsPersonal).performClick();
		assertEquals(View.VISIBLE, ss10.findViewById(R.id.view2).getVisibility());
		assertEquals(ss10.getString(R.string.terms_intro), shadowOf((WebView) ss10.findViewById(R.id.view2_web)).getLastLoadedUrl());
		// Back first hides the web page and shows the main view again, and the screen does not
		// change.
		ss10.onBackPressed();
		assertEquals(View.VISIBLE, ss10.findViewById(R.id.view1).getVisibility());
		assertEquals(View.GONE, ss10.findViewById(R.id.view2).getVisibility());
		assertSame(ss10, RunApp.follow(ss10, false));

		ss10.findViewById(R.id.terms).performClick();
		assertEquals(ss10.getString(R.string.terms_main), shadowOf((WebView) ss10.findViewById(R.id.view2_web)).getLastLoadedUrl());
	}

	@Test
	public void logoutAsksFirstThenClearsTheStoredLoginAndShowsTheAccountScreen() throws Exception {
		Activity ss10 = settings();

		ss10.findViewById(R.id.logout).performClick();
		// Cancel keeps the stored login. OK clears it and the email, and the account screen opens.
		assertEquals("Do you really want to log out?", answer("Cancel"));
		assertSame(ss10, RunApp.follow(ss10, false));
		assertTrue(LocalStorage.getUserLogin());

		ss10.findViewById(R.id.logout).performClick();
		answer("OK");
		assertTrue(RunApp.follow(ss10, false) instanceof SS0AccountActivity);
		assertFalse(LocalStorage.getUserLogin());
		assertEquals("", LocalStorage.getEmail());
	}

	@Test
	public void anUnknownPlayerGetsTheServersMessageAndCancelBlocksNobody() throws Exception {
		Activity ss10 = settings();

		type(ss10, R.id.usernameBlock, "nobody");
		ss10.findViewById(R.id.block).performClick();
		answer("OK");
		RunApp.follow(ss10, false);
		// For an unknown name the server's message comes back as a toast. Cancel then sends
		// nothing and leaves the name in the field.
		assertEquals("There is no player called nobody.", toast());

		type(ss10, R.id.usernameBlock, "bob");
		ss10.findViewById(R.id.block).performClick();
		answer("Cancel");
		RunApp.follow(ss10, false);
		assertEquals("bob", text(ss10, R.id.usernameBlock));
		assertTrue(server.player("ann").blocked.isEmpty());
	}

	@Test
	public void feedbackCanBeSentOnlyWithText() throws Exception {
		Activity ss10 = settings();
		View send = ss10.findViewById(R.id.emailOk);
		// The send button is clickable only while the field has text, and it turns off again when
		// the text is emptied.
		assertFalse(send.isClickable());

		type(ss10, R.id.emailText, "Hi");
		assertTrue(send.isClickable());
		type(ss10, R.id.emailText, "");
		assertFalse(send.isClickable());
	}

	// ---- groups

	@Test
	public void theStandardGroupIsNotOfferedAndCancelKeepsAGroup() throws Exception {
		server.addGroup(7, "Movies", true, 1, 2, 3);
		server.addToGroup("ann", 7);
		Activity ss10 = settings();
		Activity ss19 = tap(ss10, ss10.findViewById(R.id.manageGroups));
		ListView groups = ss19.findViewById(R.id.listGroups);

		// The standard group has no row, so row 0 is Movies. Cancel keeps both the row and the
		// server's membership.
		groups.getAdapter().getView(0, null, groups).findViewById(R.id.delete).performClick();
		answer("Cancel");
		RunApp.follow(ss19, false);

		assertEquals(List.of("Movies"), names(groups));
		assertEquals(Set.of(1, 7), server.player("ann").groups);
	}

	@Test
	public void leavingTheActiveGroupMakesTheStandardGroupActive() throws Exception {
		server.addGroup(7, "Movies", true, 1, 2, 3);
		server.addToGroup("ann", 7);
		Activity ss3 = games();
		// The second tab is Movies, and selecting it makes group 7 active on the server.
		tab(ss3, 1);
		assertEquals(7, server.player("ann").activeGroup);
		Activity ss10 = tap(ss3, ss3.findViewById(R.id.buttonLeft));
		Activity ss19 = tap(ss10, ss10.findViewById(R.id.manageGroups));
		ListView groups = ss19.findViewById(R.id.listGroups);

		groups.getAdapter().getView(0, null, groups).findViewById(R.id.delete).performClick();
		answer("OK");
		RunApp.follow(ss19, false);

		// Leaving the active group sets group 1 active both locally and on the server.
		assertEquals(1, LocalStorage.getActiveGroup());
		assertEquals(1, server.player("ann").activeGroup);
	}

	// ---- suggestions

	@Test
	public void eachMissingFieldGetsItsMessageAndNothingIsSent() throws Exception {
		Activity ss10 = settings();
		Activity ss14 = tap(ss10, ss10.findViewById(R.id.ownQuestion));
		// In each pass, the fields before i are filled and field i is empty, so the message must
		// be field i's. For example, in pass 0 everything is empty, so the missing category is
		// reported, and then "Science" is put into form[0] for the next pass.
		String[] form = { null, "", "", "", "", "" };
		int[] messages = { R.string.ss14_missing_category, R.string.ss14_missing_question, R.string.ss14_missing_right_answer,
				R.string.ss14_missing_wrong_answer1, R.string.ss14_missing_wrong_answer2, R.string.ss14_missing_wrong_answer3 };
		String[] filled = { "Science", "Which planet is the largest?", "Jupiter", "Saturn", "Mars", "Venus" };
		for (int i = 0; i < messages.length; i++) {
			fill(ss14, form[0], form[1], form[2], form[3], form[4], form[5], false);
			ss14.findViewById(R.id.submitx).performClick();
			RunApp.follow(ss14, false);
			assertEquals(ss14.getString(messages[i]), toast());
			form[i] = filled[i];
		}
		// The category is passed as null so the spinner is not touched and keeps "Science" from
		// the loop. With all fields filled and the terms unchecked, only the terms message is
		// left, and nothing is sent.
		fill(ss14, null, form[1], form[2], form[3], form[4], form[5], false);
		ss14.findViewById(R.id.submitx).performClick();
		RunApp.follow(ss14, false);
		assertEquals(ss14.getString(R.string.ss14_approve_terms), toast());
		assertTrue(server.suggestions().isEmpty());
	}

	// ---- help

	@Test
	public void unreadAnswersWaitingWhenTheSettingsOpenShowTheBadge() throws Exception {
		// A count that is already waiting when the settings open shows the badge with its number.
		Freshchat.setUnreadCount(RuntimeEnvironment.getApplication(), 3);
		Activity ss10 = settings();
		ImageView badge = ss10.findViewById(R.id.helpshiftNotification);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(R.drawable.ss99_notification_3, shadowOf(badge.getDrawable()).getCreatedFromResId());
	}

	// ---- helpers

	/** @return whether the button click sound plays (it plays from a thread of its own) */
	private static boolean clicked() throws InterruptedException {
		// 20 tries of 50 ms each give the sound thread about one second.
		for (int i = 0; i < 20; i++) {
			if (Sounds.soundPool != null && shadowOf(Sounds.soundPool).wasResourcePlayed(R.raw.button_click)) return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** taps the view and lets the app go on; @return the screen on top */
	private static Activity tap(Activity screen, View view) throws Exception {
		view.performClick();
		// follow starts any screen the tap opened and returns the one on top.
		return RunApp.follow(screen, false);
	}

	/** taps a player's picture: his profile, then back; @return the screen back goes to */
	private static Activity profile(Activity screen, View picture, String name, Class<?> back) throws Exception {
		// The profile must show the given name, and back must return to a screen of the given
		// class. Callers continue from that screen.
		Activity ss16 = tap(screen, picture);
		assertEquals(name, text(ss16, R.id.profileUsername));
		ss16.onBackPressed();
		Activity previous = RunApp.follow(ss16, false);
		assertEquals(back, previous.getClass());
		return previous;
	}

	/** the profile picture's drawable resource, -1 for a loaded picture */
	private static int picture(Activity ss16) {
		// The shadow reports -1 when the drawable was not created from a resource, which is the
		// case for a loaded picture.
		return shadowOf(((ImageView) ss16.findViewById(R.id.profilePic)).getDrawable()).getCreatedFromResId();
	}

	/** the settings, from the games list's button */
	private static Activity settings() throws Exception {
		Activity ss3 = games();
		return tap(ss3, ss3.findViewById(R.id.buttonLeft));
	}

	/** fills in the suggestion form: the category from the list, the texts, the terms */
	private static void fill(Activity ss14, String category, String question, String right, String wrong1,
			String wrong2, String wrong3, boolean terms) {
		// The category is picked by tapping the spinner and then the matching row of its list
		// dialog. If no row matches, nothing is picked.
		if (category != null) {
			ss14.findViewById(R.id.spinner).performClick();
			ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (list.getAdapter().getItem(i).equals(category)) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		}
		// The first answer field takes the right answer and the next three take the wrong ones, in
		// that order.
		int[] ids = { R.id.question, R.id.answer_1_text, R.id.answer_2_text, R.id.answer_3_text, R.id.answer_4_text };
		String[] texts = { question, right, wrong1, wrong2, wrong3 };
		for (int i = 0; i < ids.length; i++) type(ss14, ids[i], texts[i]);
		((CheckBox) ss14.findViewById(R.id.termsCheck)).setChecked(terms);
	}

	/** the user taps into the field and types */
	private static void type(Activity screen, int id, String text) {
		EditText field = screen.findViewById(id);
		// The field is made the screen's focused view before its text changes, as a user's tap
		// would do.
		shadowOf(screen).setCurrentFocus(field);
		field.setText(text);
	}
}
