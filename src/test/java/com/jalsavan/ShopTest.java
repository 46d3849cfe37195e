/*
 * Drives the shop screen, the ad placements, deep links and the server's review box through
 * Robolectric against a GameServer started for each test, with ann logged in and bob and cy as
 * other players. Assertions cover both the screens and what the server recorded: purchases, denied
 * purchases, link clicks and review answers. Each test starts a screen by intent or by launching
 * the games list. After every tap it calls RunApp.follow, or the local settle, so posted work and
 * any opened screen run before the checks. A purchase that should be paid is first armed with
 * IabHelper.allowNextPurchaseForTest for its sku, and tearDown resets that static state and stops
 * the server.
 */
package com.jalsavan;

import static com.jalsavan.RunApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.jalsavan.iabutil.IabHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GameServer;

/**
 * J29 the shop (SS12), J30 the ads and J31 deep links and the server's review box, as ann, logged in, runs them
 * against the stand-in server and the billing and AdMob stand-ins; then the branches they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	/**
	 * Product ids used to arm billing and to compare against the server's purchase list; tile 2 of
	 * the shop buys YEAR.
	 */
	private static final String MONTH = "com.jalsavan.pro.month", YEAR = "com.jalsavan.pro.year";

	private GameServer server;

	@Before
	public void setUp() throws Exception {
		// ann's login must be stored and her terms accepted before any screen starts, or launching
		// stops at the account or terms screen, as StartTest shows.
		server = RunApp.startHostForSS3();
		StartTest.storeLogin(server.addPlayer("ann@example.org", "secret1", "ann", "f").userId(), "secret1");
		server.setTermsAccepted("ann", true);
		// bob and cy give ann opponents for games; they never log in here.
		server.addPlayer("bob@example.org", "secret2", "bob", "m");
		server.addPlayer("cy@example.org", "secret3", "cy", "m");
	}

	@After
	public void tearDown() {
		// IabHelper's test state is reached statically, so it is cleared here or it would carry
		// into the next test.
		IabHelper.resetForTest();
		server.stop();
	}

	// ---- J29 the shop

	@Test
	public void j29ShopShowsTheServersProductsAtTheStorePricesAndAPaidPurchaseMakesThePlayerPro() throws Exception {
		Activity ss12 = shop();
		// All three tiles show the same store price; tile takes the slot as 1 to 3.
		for (int slot = 1; slot <= 3; slot++) assertEquals("\u20AC1.99", text(tile(ss12, slot), R.id.iabText2));
		assertEquals(" Play without ads.\n Search players by level.", text(ss12, R.id.longDescription));
		assertEquals("You are not a pro player yet.", text(ss12, R.id.noProGamesLeft));

		// Arming YEAR and tapping tile 2 makes one paid purchase; follow lets the app report it to
		// the server before the checks.
		IabHelper.allowNextPurchaseForTest(YEAR);
		tile(ss12, 2).findViewById(R.id.iabPic).performClick();
		RunApp.follow(ss12, false);

		assertEquals(List.of(YEAR), server.purchases("ann"));
		assertTrue(server.player("ann").pro);
		assertEquals("You are a pro player.", text(ss12, R.id.noProGamesLeft));
		// shadowOf tells which drawable resource the logo was built from, here the pro variant.
		assertEquals(R.drawable.ss99_logo_small_pro,
				shadowOf(((ImageView) ss12.findViewById(R.id.logo)).getDrawable()).getCreatedFromResId());

		ss12.findViewById(R.id.buttonLeft).performClick(); // back to the new game screen that opened the shop
		assertTrue(RunApp.follow(ss12, false) instanceof SS4NewGameActivity);
		// Opened with returnTo ss11 instead of ss4, the back key leads to the statistics, so the
		// shop's way back rests on that extra.
		Intent fromStatistics = new Intent(RuntimeEnvironment.getApplication(), SS12InAppActivity.class);
		ss12 = RunApp.follow(RunApp.start(fromStatistics.putExtra("returnTo", "ss11")), false);
		ss12.onBackPressed();
		assertTrue(RunApp.follow(ss12, false) instanceof SS11StatisticActivity);
	}

	@Test
	public void anUnpaidPurchaseOrOneForAnotherProductDoesNotGoThroughAndThePlayerStaysNotPro() throws Exception {
		Activity ss12 = shop();
		// Tile 1 is tapped with nothing armed, so this purchase is not paid.
		tile(ss12, 1).findViewById(R.id.iabPic).performClick();
		RunApp.follow(ss12, false);
		// MONTH is armed but tile 2 sells YEAR, so this purchase fails too.
		IabHelper.allowNextPurchaseForTest(MONTH);
		tile(ss12, 2).findViewById(R.id.iabPic).performClick();
		RunApp.follow(ss12, false);

		assertTrue(server.purchases("ann").isEmpty());
		assertFalse(server.player("ann").pro);
		// The local pro flag stays 0 as well as the server's.
		assertEquals(0, LocalStorage.getIsProUser());
		assertEquals("You are not a pro player yet.", text(ss12, R.id.noProGamesLeft));
	}

	@Test
	public void aProductAtThePriceTheServerDisablesIsReportedInsteadOfBought() throws Exception {
		// The server gets a disabling price and a third product for slot 3; the armed purchase of
		// it ends in the server's denied list, not its purchases.
		server.settings().priceAtWhich2Disable = "1990000";
		server.addProduct("com.jalsavan.coins", 3);
		Activity ss12 = shop();
		IabHelper.allowNextPurchaseForTest("com.jalsavan.coins");

		tile(ss12, 3).findViewById(R.id.iabPic).performClick();
		RunApp.follow(ss12, false);

		assertEquals(List.of("com.jalsavan.coins"), server.deniedPurchases("ann"));
		assertTrue(server.purchases("ann").isEmpty());
		assertFalse(server.player("ann").pro);
	}

	@Test
	public void restoreRegistersWhatTheStoreHoldsAndTheServerOnlyAcceptsItsOwnProducts() throws Exception {
		Activity ss12 = shop();
		View restore = ss12.findViewById(R.id.restoreSubscriptions);
		// With nothing held in the store, restore registers nothing.
		restore.performClick();
		RunApp.follow(ss12, false);
		assertFalse(server.player("ann").pro);

		bought(ss12, "com.jalsavan.old.pack"); // bought in the store before, not sold by the server
		restore.performClick();
		RunApp.follow(ss12, false);
		// A held sku the server does not sell is refused, and the app shows its verification
		// message as a toast.
		assertEquals("This purchase could not be verified.", toast());
		assertFalse(server.player("ann").pro);

		// After a held MONTH purchase, restore reports it and the server makes ann pro.
		bought(ss12, MONTH);
		restore.performClick();
		RunApp.follow(ss12, false);
		assertEquals(List.of(MONTH), server.purchases("ann"));
		assertTrue(server.player("ann").pro);
	}

	@Test
	public void aPromoCodeTheServerKnowsMakesThePlayerProAndAnUnknownOneGetsItsMessage() throws Exception {
		Activity ss12 = shop();
		EditText code = ss12.findViewById(R.id.promoCode);

		code.setText("free4all");  // pasted: no view has the focus
		ss12.findViewById(R.id.sendPromo).performClick();
		RunApp.follow(ss12, false);
		assertEquals("The promo code free4all is not valid.", toast());
		assertFalse(server.player("ann").pro);
		// The focus is set only now, so the second send takes the path where the field has focus;
		// after success the field is emptied.
		shadowOf(ss12).setCurrentFocus(code);

		code.setText("jalsavanpro");
		ss12.findViewById(R.id.sendPromo).performClick();
		RunApp.follow(ss12, false);
		assertEquals("Your promo code makes you a pro player.", toast());
		assertTrue(server.player("ann").pro);
		assertEquals("", code.getText().toString());
	}

	// ---- J30 ads

	@Test
	public void j30TheGamesAndAGameShowTheServersBannersAndTheGamesItsNativeAd() throws Exception {
		// Ads are on; bob and cy each start a game with ann so the games list has rows around the
		// native ad.
		server.settings().ads = true;
		server.startGame("bob", "ann");
		server.startGame("cy", "ann");
		Activity ss3 = games();

		assertEquals(server.settings().adidBannerSs3, ((AdView) banner(ss3).getChildAt(0)).getAdUnitId());
		assertEquals(View.GONE, banner(ss3).getVisibility()); // no fill from the ad service
		// find walks the whole page, so the native ad is found wherever the list places it.
		List<NativeExpressAdView> natives = find(page(ss3), NativeExpressAdView.class);
		assertEquals(server.settings().adidNativeSs3, natives.get(0).getAdUnitId());

		Activity ss6 = openFirstGame(ss3);
		assertEquals(server.settings().adidBannerSs6, ((AdView) banner(ss6).getChildAt(0)).getAdUnitId());
	}

	@Test
	public void withTheServersAdIdsAtZeroNoAdIsMade() throws Exception {
		server.startGame("bob", "ann");
		server.startGame("cy", "ann");
		Activity ss3 = games();

		assertEquals(0, banner(ss3).getChildCount());
		assertTrue(find(page(ss3), NativeExpressAdView.class).isEmpty());
		assertEquals(0, banner(openFirstGame(ss3)).getChildCount());
	}

	@Test
	public void theInternalAdOpensTheShopAsAnAdAfterARoundThatEndsTheTurnAndNotAgainWithin20Seconds() throws Exception {
		// AdsInterstitial keeps its last display time and its instance in static fields; both are
		// reset by reflection so a display from an earlier test cannot block this one.
		for (String name : new String[] { "lastTimeDisplayedAd", "mInstance" }) { // a new start of the app
			Field field = AdsInterstitial.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("mInstance") ? null : (Object) 0L);
		}
		server.settings().ads = true;
		// The interstitial id ss12 makes the app's own shop the ad.
		server.settings().adidInterstitial = "ss12";
		int game = server.startGame("bob", "ann");
		// bob plays his first round with 2 right, so ann opens the game to answer his round first.
		server.playTurn("bob", game, 2);

		Activity screen = play(open(game)); // she answers bob's round, then it is her turn again
		assertTrue(screen instanceof SS6RunningGameActivity);
		screen = play(screen); // her own round: then it is bob's turn
		assertTrue(screen instanceof SS12InAppActivity);
		assertTrue(screen.getIntent().hasExtra("ad"));
		// The shop opened as an ad shows a cancel button on the right; tapping it only finishes
		// the screen, and nothing is bought.
		ImageView close = screen.findViewById(R.id.buttonRight);
		assertEquals(R.drawable.ss12_button_cancel, shadowOf(close.getDrawable()).getCreatedFromResId());
		close.performClick();
		assertTrue(screen.isFinishing());
		assertFalse(server.player("ann").pro);

		// This round also ends ann's turn, but it comes within 20 seconds of the last ad, so the
		// game screen stays on top.
		screen = play(open(server.startGame("ann", "cy")));
		assertTrue(screen instanceof SS6RunningGameActivity);
	}

	// ---- J31 deep links and the review box

	@Test
	public void j31AReviewBoxDeepLinkJoinsTheLinksGroupAndOpensItsPage() throws Exception {
		// Group 7, Movies, is made on the server before the review box names it.
		server.addGroup(7, "Movies", true, 1, 2, 3);
		Activity ss3 = games();
		// The pairs after the button texts carry the link's language, its page ssGroups, group 7
		// and a campaign name.
		server.reviewBox("ann", "Join the movie fans!", "internal://deepLinking", "yesText", "Join", "noText", "Later",
				"l", "en", "s", "ssGroups", "g", "7", "campaignName", "Movies2024");

		// refresh pulls the games list, whose reply brings the box; tapping Join follows its link.
		assertEquals("Join the movie fans!", refresh(ss3, "Join"));
		Activity screen = RunApp.follow(ss3, false);

		assertTrue(screen instanceof SS19ManageGroupsActivity);
		assertTrue(server.player("ann").groups.contains(7));
		assertEquals(7, LocalStorage.getActiveGroup());
		// The click is recorded with the campaign name in lower case.
		assertEquals(List.of("movies2024"), server.deepLinkClicks("ann"));
	}

	@Test
	public void eachPageOfADeepLinkOpensItsScreenAndALinkInAnotherLanguageNothing() throws Exception {
		// Each row holds a deep-link page, the activity it must start (null where none) and, for
		// the statistics pages, the specificPage extra.
		String[][] pages = { { "ss10", "SS10SettingsActivity" }, { "ssprofile", "SS16ProfilesActivity" },
				{ "ssgroups", "SS19ManageGroupsActivity" }, { "ss14", "SS14SuggestQuestionsActivity" },
				{ "ss12", "SS12InAppActivity" }, { "ss11alltime", "SS11StatisticActivity", "allTime" },
				{ "ss11day", "SS11StatisticActivity", "daily" }, { "ss11week", "SS11StatisticActivity", "week" },
				{ "ss11questions", "SS11StatisticActivity", "questions" },
				{ "ss11categories", "SS11StatisticActivity", "categories" },
				{ "ss11opponents", "SS11StatisticActivity", "opponents" },
				{ "ss11challenges", "SS11StatisticActivity", "challenges" }, { "ss3", "SS3GamesUpdatedActivity" },
				{ "ss4", "SS4NewGameActivity" }, { "sschat", "SS15ChatPartnerActivity" },
				{ "tournamentlist", "TournamentsList" }, { "tournamentinfo", "TournamentInfo" }, { "sshelpshift", null } };
		Activity ss3 = games();
		// A link for another language starts nothing.
		Tools.handleDeepLink(ss3, "de", "ss10", "1", "", "c1");
		assertNull(shadowOf(ss3).getNextStartedActivity());

		for (String[] page : pages) {
			// Each link's intent is read before the next link is handled, since
			// getNextStartedActivity takes one started intent at a time.
			Tools.handleDeepLink(ss3, "en", page[0], "1", "3", "c1");
			Intent next = shadowOf(ss3).getNextStartedActivity();
			// getShortClassName gives a leading dot for classes in the app's package; substring(1)
			// drops it. The page name is the assertion message.
			assertEquals(page[0], page[1], next == null ? null : next.getComponent().getShortClassName().substring(1));
			if (page.length > 2) assertEquals(page[2], next.getStringExtra("specificPage"));
		}
		// follow lets the click reports reach the server: one per link in the table, none for the
		// other-language link.
		RunApp.follow(ss3, false);
		assertEquals(pages.length, server.deepLinkClicks("ann").size());
		// Group 3 named by the links is not joined; ann stays only in group 1.
		assertEquals(List.of(1), new ArrayList<>(server.player("ann").groups));
	}

	@Test
	public void aReviewBoxAnswerGoesToTheServerOnlyOnYesAndAWebLinkOpensTheAddress() throws Exception {
		Activity ss3 = games();
		server.reviewBox("ann", "Do you like JalsaVan?", "internal://makeApiCall", "yesText", "Yes", "noText", "No",
				"type", "liked");
		// No sends nothing; the later Yes sends that box's type, so only loved is recorded.
		assertEquals("Do you like JalsaVan?", refresh(ss3, "No"));
		server.reviewBox("ann", "Do you like JalsaVan?", "internal://makeApiCall", "yesText", "Yes", "noText", "No",
				"type", "loved");
		refresh(ss3, "Yes");
		// The call leaves ann logged in on the games list.
		assertSame(ss3, RunApp.follow(ss3, false));
		assertEquals(List.of("loved"), server.reviewBoxAnswers("ann"));
		assertTrue(LocalStorage.getUserLogin());

		// When a box's link is a web address, OK opens it with an ACTION_VIEW intent.
		server.reviewBox("ann", "Please rate us!", "https://play.google.com/store/apps/details?id=com.jalsavan");
		refresh(ss3, "OK");
		Intent web = shadowOf(ss3).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.jalsavan", web.getDataString());
	}

	@Test
	public void aReviewBoxPurchaseGoesThroughTheSameUnpaidBilling() throws Exception {
		Activity ss3 = games();
		// Unarmed, the box's purchase of YEAR is not paid; the second box is armed and goes
		// through like a shop purchase.
		server.reviewBox("ann", "Go pro now!", "internal://buyProd", "reviewProdIdGoogle", YEAR);
		refresh(ss3, "OK");
		RunApp.follow(ss3, false);
		assertFalse(server.player("ann").pro);

		server.reviewBox("ann", "Go pro now!", "internal://buyProd", "reviewProdIdGoogle", YEAR);
		IabHelper.allowNextPurchaseForTest(YEAR);
		refresh(ss3, "OK");
		RunApp.follow(ss3, false);
		assertEquals(List.of(YEAR), server.purchases("ann"));
		assertTrue(server.player("ann").pro);
	}

	// ---- helpers

	/** ann opens the shop (as from the new game screen) */
	private static Activity shop() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SS12InAppActivity.class);
		// returnTo ss4 makes the shop's way back lead to the new game screen, as j29 checks.
		return RunApp.follow(RunApp.start(intent.putExtra("returnTo", "ss4")), false);
	}

	/** the games list pulled down: taps a button of the review box its reply brings; @return the box's text */
	private static String refresh(Activity ss3, String button) throws Exception {
		// The reply is run by follow before answer taps the named button of the box and returns
		// its text.
		pull(page(ss3).findViewById(R.id.swipeRefreshLayout));
		RunApp.follow(ss3, false);
		return answer(button);
	}

	private static View tile(Activity ss12, int slot) {
		// Slot 1 to 3 selects a tile id; any other slot throws ArrayIndexOutOfBoundsException.
		return ss12.findViewById(new int[] { R.id.iab1, R.id.iab2, R.id.iab3 }[slot - 1]);
	}

	/** the store (the billing stand-in) holds a purchase of the sku, bought earlier */
	private static void bought(Activity activity, String sku) {
		IabHelper.allowNextPurchaseForTest(sku);
		// The purchase flow runs on a new IabHelper, not through the shop's views, with request
		// code 1 and no listener; the tests then use restore to report what the store holds.
		new IabHelper(activity, "").launchPurchaseFlow(activity, sku, 1, null, IabHelper.generatePayload(sku));
	}

	private static Activity openFirstGame(Activity ss3) throws Exception {
		// RunApp.tile, not this class's tile, gives the first game row of the list.
		RunApp.tile(ss3).performClick();
		Activity ss6 = RunApp.follow(ss3, false);
		assertTrue(ss6 instanceof SS6RunningGameActivity);
		return ss6;
	}

	private static ViewGroup banner(Activity screen) {
		return screen.findViewById(R.id.rlBanner);
	}

	/**
	 * Depth first, each parent before its children; a view that is not a ViewGroup ends the
	 * recursion because the loop's condition fails at once.
	 */
	private static <T> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(view)) found.add(type.cast(view));
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found.addAll(find(((ViewGroup) view).getChildAt(i), type));
		return found;
	}

	/** the game screen of the game, the clock standing still (SS8's timers move only when play moves them) */
	private static Activity open(int gameId) throws Exception {
		// settle instead of follow keeps the clock still, so SS8's timers run only when play idles
		// the looper.
		return settle(RunApp.start(gameIntent(gameId)));
	}

	/** ann's turn from the game screen: Go, two topics if she is asked for them, four answers; the screen on top */
	private static Activity play(Activity ss6) throws Exception {
		ss6.findViewById(R.id.button_right).performClick();
		Activity screen = settle(ss6);
		// The topic screen comes only when ann must choose; she picks the first two.
		if (screen instanceof SS7ChooseTopicsActivity) {
			screen.findViewById(R.id.category_1).performClick();
			screen.findViewById(R.id.category_2).performClick();
			screen = settle(screen);
		}
		assertTrue(String.valueOf(screen), screen instanceof SS8AnswerQuestionsActivity);
		screen.findViewById(R.id.category).performClick(); // the round's topic, then the questions
		for (int q = 1; q <= 4; q++) {
			screen.findViewById(R.id.answer_1).performClick();
			// 20 steps of 100 ms move the clock 2 seconds after each answer so the screen goes on
			// to the next question.
			for (int step = 0; step < 20; step++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return settle(screen);
	}

	/**
	 * RunApp.follow without moving the clock: runs what the app's calls post and starts each screen it opens, in the
	 * order it opens them (Robolectric hands back the latest first); @return the one on top
	 */
	private static Activity settle(Activity current) throws Exception {
		// Ends once 400 ms of wall time pass with no new screen; each new screen restarts the
		// wait. idle runs posted work at the current clock without moving it.
		for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 400; ) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Intent> opened = new ArrayList<>();
			// Putting each intent first reverses Robolectric's latest-first order, so screens
			// start oldest first and current ends as the newest.
			for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				opened.add(0, next);
			for (Intent next : opened) current = RunApp.start(next);
			// With no new screen, waits in short steps for work other threads may still post.
			if (opened.isEmpty()) Thread.sleep(20);
			else quietSince = System.currentTimeMillis();
		}
		return current;
	}
}
