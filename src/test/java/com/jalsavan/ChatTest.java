package com.jalsavan;

import static com.jalsavan.RunApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavan.dbutil.DB_Helper;
import com.jalsavan.dbutil.DB_NotificationDataSource;
import com.jalsavan.dbutil.DB_Notifications;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OneSignal;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import server.GameServer;

/** J21 chat partners, J22 chat, J23 push notifications: ann on the app, bob and carl on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = RunApp.startHost();
		// Only ann logs in on the app; bob and carl act only through direct server calls.
		StartTest.storeLogin(server.addPlayer("ann@example.org", "secret1", "ann", "female").userId(), "secret1");
		server.setTermsAccepted("ann", true);
		server.addPlayer("bob@example.org", "secret2", "bob", "male");
		server.addPlayer("carl@example.org", "secret3", "carl", "male");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// ---- the jobs

	@Test
	public void j21ChatPartnersShowUnreadCountsAndOpenTheChat() throws Exception {
		// Carl's 12 unread messages exceed nine and show the 9plus badge; bob's 2 show as a count.
		for (int i = 1; i <= 12; i++) say("carl", "ann", "hello " + i);
		say("bob", "ann", "hi ann");
		say("bob", "ann", "your turn!");
		Activity games = RunApp.follow(RunApp.launch(), false);
		assertEquals(View.VISIBLE, games.findViewById(R.id.chatBubble).getVisibility());

		games.findViewById(R.id.chatBubble).performClick();
		Activity partners = RunApp.follow(games, false);
		assertTrue(partners instanceof SS15ChatPartnerActivity);
		ListView list = partners.findViewById(R.id.listChatPartners);
		// Bob's row comes first although carl wrote first.
		assertEquals("bob", partner(list, 0).getUsername());
		assertEquals(2, partner(list, 0).getNotification());
		ImageView badge = list.getAdapter().getView(1, null, list).findViewById(R.id.notification);
		assertEquals(R.drawable.ss99_notification_9plus, shadowOf(badge.getDrawable()).getCreatedFromResId()); // carl's 12

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity chat = RunApp.follow(partners, false);
		assertTrue(chat instanceof SS9ChatActivity);
		assertEquals("[hi ann, your turn!]", lines(chat).toString());

		chat.onBackPressed();
		partners = RunApp.follow(chat, false);
		// Opening the chat marks bob's messages read, so his count is 0 on return.
		assertEquals(0, partner(partners.findViewById(R.id.listChatPartners), 0).getNotification());
		partners.onBackPressed();
		assertTrue(RunApp.follow(partners, false) instanceof SS3GamesUpdatedActivity);
	}

	@Test
	public void j22ChatFromTheGameShowsTheHistorySendsAndGoesBackToTheGame() throws Exception {
		int gameId = server.startGame("bob", "ann");
		say("bob", "ann", "good luck");
		Activity game = RunApp.follow(RunApp.start(gameIntent(gameId)), false);
		assertEquals(View.VISIBLE, game.findViewById(R.id.notification).getVisibility());  // the unread badge

		game.findViewById(R.id.buttonRight).performClick();
		Activity chat = RunApp.follow(game, false);
		assertEquals("[good luck]", lines(chat).toString());
		View send = chat.findViewById(R.id.chatOk);
		// Send is only clickable while the field holds text.
		assertFalse(send.isClickable());
		((EditText) chat.findViewById(R.id.chatEdit)).setText("  thanks, you too ");
		assertTrue(send.isClickable());
		send.performClick();
		chat = RunApp.follow(chat, false);

		assertEquals("[good luck, thanks, you too]", lines(chat).toString());
		assertEquals("", ((EditText) chat.findViewById(R.id.chatEdit)).getText().toString());
		// Each player keeps his own copy on the server; this is bob's view, with sender names.
		assertEquals("[bob: good luck, ann: thanks, you too]", serverLines("bob", "ann").toString());
		chat.onBackPressed();
		// lastStarted consumes the intent, so each call returns the next screen started.
		Intent back = lastStarted();
		assertEquals(SS6RunningGameActivity.class.getName(), back.getComponent().getClassName());
		// The game id travels back as a String extra.
		assertEquals(String.valueOf(gameId), back.getStringExtra("gameId"));
	}

	@Test
	public void j23AChatPushPostsANotificationThatOpensTheChat() throws Exception {
		int gameId = server.startGame("bob", "ann");
		say("bob", "ann", "are you there?");
		// The game id in the payload becomes the notification id, so getNotification(gameId) finds
		// it.
		push("t", "chat", "g", String.valueOf(gameId), "group", 1, "o", "bob", "alert", "bob: are you there?", "badge", 1);

		Notification note = notifications().getNotification(gameId);
		assertEquals("bob: are you there?", shadowOf(note).getContentText());
		assertEquals("chat", storedNotifications().get(0).getType());
		Intent open = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(SS9ChatActivity.class.getName(), open.getComponent().getClassName());

		Activity chat = RunApp.follow(RunApp.start(open), false);
		assertEquals("[are you there?]", lines(chat).toString());
		// Opening the chat cancels the notification and deletes its stored row.
		assertNull(notifications().getNotification(gameId));
		assertTrue(storedNotifications().isEmpty());
	}

	// ---- chat

	@Test
	public void theOpenChatFetchesNewMessagesEvery30Seconds() throws Exception {
		say("bob", "ann", "one");
		Activity chat = RunApp.follow(RunApp.start(chatIntent("bob")), false);
		say("bob", "ann", "two");
		// Idling the main looper for 30 s fires the chat's poll; following then handles the
		// server's answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		RunApp.follow(chat, false);
		assertEquals("[one, two]", lines(chat).toString());
		// a new screen shows the stored history and what came since
		say("bob", "ann", "three");
		assertEquals("[one, two, three]", lines(RunApp.follow(RunApp.start(chatIntent("bob")), false)).toString());
	}

	@Test
	public void deletingTheHistoryAsksFirstThenRemovesItHereAndOnTheServer() throws Exception {
		say("bob", "ann", "secret");
		Activity chat = RunApp.follow(RunApp.start(chatIntent("bob")), false);
		View bin = chat.findViewById(R.id.buttonRight);
		assertTrue(bin.isClickable());

		bin.performClick();
		// Cancel keeps the history; only OK deletes it.
		button(ShadowDialog.getLatestDialog(), "Cancel").performClick();
		assertEquals("[secret]", lines(RunApp.follow(chat, false)).toString());
		bin.performClick();
		button(ShadowDialog.getLatestDialog(), "OK").performClick();
		RunApp.follow(chat, false);

		assertEquals("[]", lines(chat).toString());
		// With no history left the bin is no longer clickable.
		assertFalse(bin.isClickable());
		assertEquals("[]", serverLines("ann", "bob").toString());
		assertEquals("[bob: secret]", serverLines("bob", "ann").toString());  // bob keeps his copy
		assertEquals("[]", lines(RunApp.follow(RunApp.start(chatIntent("bob")), false)).toString());
	}

	@Test
	public void backFromAChatOpenedFromAProfileGoesBackToTheProfile() throws Exception {
		// These extras send back to the profile screen, with the opponent's username.
		Intent intent = chatIntent("bob").putExtra("returnTo", "SS16").putExtra("returnToProfile", "SS15");
		Activity chat = RunApp.follow(RunApp.start(intent), false);
		chat.onBackPressed();
		Intent back = lastStarted();
		assertEquals(SS16ProfilesActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("bob", back.getStringExtra("username"));
	}

	// ---- push

	@Test
	public void aChatPushForTheChatOnScreenOnlyRefreshesIt() throws Exception {
		Activity chat = RunApp.follow(RunApp.start(chatIntent("bob")), false);
		say("bob", "ann", "ping");
		// Game "0" and opponent bob match the chat on screen, so no notification is posted and
		// only the list refreshes.
		push("t", "chat", "g", "0", "group", 1, "o", "bob", "alert", "bob: ping", "badge", 1);
		RunApp.follow(chat, false);
		assertEquals("[ping]", lines(chat).toString());
		assertTrue(notifications().getAllNotifications().isEmpty());

		// a push the user opened (OneSignal's opened handler) refreshes it too
		say("bob", "ann", "pong");
		// True means the app handled the opened notification.
		assertTrue(OneSignal.handleNotificationOpen(payload("t", "chat", "o", "bob", "alert", "bob: pong")));
		RunApp.follow(chat, false);
		assertEquals("[ping, pong]", lines(chat).toString());
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	@Test
	public void aGamePushOpensTheGameOrRefreshesItWhenItIsOnScreen() throws Exception {
		int gameId = server.startGame("ann", "bob");
		server.playTurn("ann", gameId, 2);
		push("t", "game", "g", String.valueOf(gameId), "group", 1, "o", "bob", "alert", "bob played", "badge", 1);
		Intent open = shadowOf(notifications().getNotification(gameId).contentIntent).getSavedIntent();
		assertEquals(SS6RunningGameActivity.class.getName(), open.getComponent().getClassName());

		Activity game = RunApp.follow(RunApp.start(open), false);
		assertNull(notifications().getNotification(gameId));
		assertEquals("Waiting for bob", turn(game));
		// After bob's two turns, the game push refreshes the open game instead of posting a
		// notification.
		server.playTurn("bob", gameId, 3);
		server.playTurn("bob", gameId, 1);
		push("t", "game", "g", String.valueOf(gameId), "group", 1, "o", "bob", "alert", "bob played", "badge", 1);
		RunApp.follow(game, false);
		assertEquals("Your turn", turn(game));
		assertNull(notifications().getNotification(gameId));
	}

	@Test
	public void adminReviewAndDeepLinkPushesOpenTheGamesListWithTheirExtras() throws Exception {
		push("t", "adr", "group", 1, "alert", "Do you like JalsaVan?", "link", "https://example.org/review", "badge", 0);
		// These pushes are looked up under notification id 1.
		Intent review = shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent();
		assertEquals(1, review.getIntExtra("showMsgReviewBox", 0));
		assertEquals("Do you like JalsaVan?", review.getStringExtra("msgReview"));
		assertEquals("https://example.org/review", review.getStringExtra("reviewLink"));

		push("t", "dL", "group", 1, "alert", "New topics!", "badge", 0, "l", "en", "s", "ss11week", "g", "1", "campaignName", "spring");
		Intent link = shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent();
		Activity page = RunApp.follow(RunApp.start(link), false); // the games list hands the link on to its page
		assertTrue(page instanceof SS11StatisticActivity);
		assertEquals("week", page.getIntent().getStringExtra("specificPage"));
		assertEquals(List.of("spring"), server.deepLinkClicks("ann"));

		push("t", "adm", "group", 1, "alert", "Maintenance tonight", "badge", 0);
		Intent message = shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent();
		assertEquals(SS3GamesUpdatedActivity.class.getName(), message.getComponent().getClassName());
		Activity games = RunApp.follow(RunApp.start(message), false);
		assertTrue(games instanceof SS3GamesUpdatedActivity);
		// The admin message shows as a toast and the login stays intact.
		assertEquals("Maintenance tonight", RunApp.toast());
		assertTrue(LocalStorage.getUserLogin());

		// with the games list on screen: a game push refreshes it, an admin push shows its message there
		push("t", "game", "g", String.valueOf(server.startGame("bob", "ann")), "group", 1, "o", "bob", "alert", "bob played", "badge", 1);
		RunApp.follow(games, false);
		assertEquals("bob", RunApp.text(RunApp.tile(games), R.id.username));
		push("t", "adm", "group", 1, "alert", "Tournament at eight", "badge", 0);
		RunApp.follow(games, false);
		assertEquals("Tournament at eight", RunApp.toast());
		assertTrue(LocalStorage.getUserLogin());
	}

	@Test
	public void dismissingANotificationRemovesItsStoredRow() throws Exception {
		push("t", "game", "g", "5", "group", 1, "o", "bob", "alert", "bob played", "badge", 1);
		push("t", "game", "g", "6", "group", 1, "o", "carl", "alert", "carl played", "badge", 2, "hash", "h6");
		assertEquals(2, storedNotifications().size());

		// Sending the delete intent does what the system does on dismiss; idling runs its
		// receiver.
		notifications().getNotification(5).deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Only game 6's row is left, with its hash stored.
		assertEquals("6", storedNotifications().get(0).getGame());
		assertEquals("h6", DatabaseUtils.stringForQuery(new DB_Helper(RuntimeEnvironment.getApplication()).getReadableDatabase(),
				"SELECT " + DB_Helper.TABLE1_COLUMN_HASH + " FROM " + DB_Helper.TABLE1_COMMENTS, null));
		assertEquals(1, storedNotifications().size());
	}

	@Test
	public void vibrationFollowsTheNotificationsSetting() throws Exception {
		push("t", "game", "g", "5", "group", 1, "o", "bob", "alert", "bob played", "badge", 1);
		assertTrue(manager().getNotificationChannel("jalsavan").shouldVibrate());  // on API 26+ the channel rules
		// The channel path sets no vibrate pattern; with notifications disabled a {0, 0} pattern
		// silences it.
		assertNull(notifications().getNotification(5).vibrate);

		LocalStorage.setEnabledNotifications(false);
		push("t", "game", "g", "6", "group", 1, "o", "bob", "alert", "bob played", "badge", 1);
		assertArrayEquals(new long[] { 0, 0 }, notifications().getNotification(6).vibrate);
	}

	// ---- helpers

	private void say(String from, String to, String text) {
		// A failed post fails the test here instead of in a later assert.
		assertEquals(1, server.call(from, "postChatASync", "opponent", to, "text", text).optInt("success"));
	}

	/** the chat as the player gets it from the server, "sender: text" */
	private List<String> serverLines(String player, String other) {
		JSONArray results = server.call(player, "getChatASync", "opponent", other).optJSONArray("results");
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < results.length(); i++) {
			JSONObject m = results.optJSONObject(i);
			lines.add(m.optString("sender") + ": " + m.optString("message"));
		}
		return lines;
	}

	private static List<String> lines(Activity chat) {
		ListAdapter adapter = ((ListView) chat.findViewById(R.id.chatList)).getAdapter();
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) lines.add(((SS9ChatRow) adapter.getItem(i)).getMessage());
		return lines;
	}

	private static SS15ListItemChatPartnerRow partner(ListView list, int position) {
		return (SS15ListItemChatPartnerRow) list.getAdapter().getItem(position);
	}

	/** the screen the app started last: the one on top */
	private static Intent lastStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String turn(Activity game) {
		return ((TextView) game.findViewById(R.id.own_turn)).getText().toString();
	}

	/** the chat screen as SS15 opens it */
	private static Intent chatIntent(String opponent) {
		return new Intent(RuntimeEnvironment.getApplication(), SS9ChatActivity.class).putExtra("opponentUsername", opponent)
				.putExtra("gameId", "0").putExtra("returnTo", "SS15").putExtra("returnToProfile", "")
				.putExtra("gender", "1").putExtra("opponentProfilePic", "");
	}

	private static JSONObject payload(Object... keyValues) throws Exception {
		JSONObject data = new JSONObject();
		// Keys and values alternate: an odd count throws ArrayIndexOutOfBoundsException, and a
		// non-String key throws ClassCastException.
		for (int i = 0; i < keyValues.length; i += 2) data.put((String) keyValues[i], keyValues[i + 1]);
		return data;
	}

	/** a push arriving: OneSignal starts the app's extender service with the payload's additionalData */
	private static void push(Object... keyValues) throws Exception {
		Intent intent = new Intent().putExtra(NotificationExtenderService.EXTRA_JSON_PAYLOAD, payload(keyValues).toString());
		// Start flags 0 and start id 1, as one delivery of the push.
		Robolectric.buildService(NotificationExtender.class, intent).create().startCommand(0, 1);
	}

	private static NotificationManager manager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf(manager());
	}

	private static List<DB_Notifications> storedNotifications() {
		DB_NotificationDataSource rows = new DB_NotificationDataSource(RuntimeEnvironment.getApplication());
		rows.open();
		try {
			return rows.getAllNotifications();
		} finally {
			rows.close();
		}
	}
}
