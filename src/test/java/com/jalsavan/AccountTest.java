/*
 * These tests drive the account screens under Robolectric against a GameServer started before each
 * test. Each test taps views, lets RunApp.follow reach the next activity, then checks the screen's
 * class, LocalStorage and the server's Player records. tearDown stops the server, logs out of
 * Facebook and clears the facebook.* system properties set by the facebook helper, so no identity
 * leaks into the next test. The helpers chain the usual paths: account reaches the login screen
 * through a button on the account screen, submit and signUp fill in fields and tap OK, and
 * acceptTerms ticks both terms pages.
 */
package com.jalsavan;

import static com.jalsavan.RunApp.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.GameServer;
import server.Player;

/** J2 language, J3 sign-up, J4 login, J5 new password, J6 Facebook, J8 terms: through the screens, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = RunApp.startHost();
	}

	@After
	public void tearDown() {
		server.stop();
		LoginManager.getInstance().logOut();
		for (String key : new String[] { "facebook.id", "facebook.email", "facebook.name", "facebook.gender" })
			System.clearProperty(key);
	}

	// ---- the jobs

	@Test
	public void j2ChoosingALanguageStoresItAndOpensTheAccountScreen() throws Exception {
		Activity pre = RunApp.follow(RunApp.launch(), false);
		assertTrue(pre instanceof PreSS0Activity);
		Spinner languages = pre.findViewById(R.id.language);

		// Before another spinner entry is picked, the click leaves this activity in place and the
		// initial-setup flag stays false.
		pre.findViewById(R.id.changeLanguageBtn).performClick();  // still "click here"
		assertSame(pre, RunApp.follow(pre, false));
		assertFalse(LocalStorage.getInitialLanguageSetupDone());

		// Entry 3 sets the app locale, the language sent to the backend and the spinner's flag
		// drawable to "de".
		languages.setSelection(3);
		pre.findViewById(R.id.changeLanguageBtn).performClick();
		assertTrue(RunApp.follow(pre, false) instanceof SS0AccountActivity);
		assertEquals("de", LocalStorage.getLocale());
		assertEquals("de", LocalStorage.getLanguageForBackend());
		assertEquals(R.drawable.language_de, LocalStorage.getLanguageForSpinner());
		assertTrue(LocalStorage.getInitialLanguageSetupDone());
	}

	@Test
	public void j2ALoggedInPlayerGoesOnToHisGames() throws Exception {
		// The player exists on the server with accepted terms and is cached locally as logged in,
		// so after the language choice the app goes on to the games screen, not the account
		// screen.
		server.setTermsAccepted(server.addPlayer("ann@example.org", "secret1", "ann", "f").username, true);
		// LocalStorage keeps the SHA-1 of the password, which is the form WebApi sends and the
		// server stores as passwordSha1.
		LocalStorage.setEmailLogin("ann@example.org", WebApi.sha1Hash("secret1"), "ann", "f");
		LocalStorage.setUserId(server.player("ann").userId());
		Activity pre = RunApp.follow(RunApp.launch(), false);

		((Spinner) pre.findViewById(R.id.language)).setSelection(1);
		pre.findViewById(R.id.changeLanguageBtn).performClick();

		assertTrue(RunApp.follow(pre, false) instanceof SS3GamesUpdatedActivity);
		assertEquals("en", LocalStorage.getLocale());
	}

	@Test
	public void j3NewPlayerSignsUpWithEmailUsernameAndAvatar() throws Exception {
		Activity ss2 = submit(account(R.id.new_player), "bob@example.org", "secret1");
		assertTrue(ss2 instanceof SS2UsernameActivity);

		// Tapping avatarBoy makes the server record the gender "male", as checked below.
		Activity terms = signUp(ss2, "bob", R.id.avatarBoy);
		assertTrue(terms instanceof SS17PersonalTerms);
		assertTrue(acceptTerms(terms) instanceof SS3GamesUpdatedActivity);

		Player bob = server.player("bob");
		assertEquals("bob@example.org", bob.email);
		assertEquals(WebApi.sha1Hash("secret1"), bob.passwordSha1);
		assertEquals("male", bob.gender);
		assertEquals("bob", LocalStorage.getUsername());
		assertEquals(bob.userId(), LocalStorage.getUserId());
	}

	@Test
	public void j4ExistingPlayerLogsInWithEmailAndPassword() throws Exception {
		Player ann = server.addPlayer("ann@example.org", "secret1", "ann", "female");
		// Accepting the terms beforehand lets the login go straight to the games screen; j8 shows
		// the same login without it, which lands on the terms pages.
		server.setTermsAccepted("ann", true);

		Activity games = submit(account(R.id.existing_account), "ann@example.org", "secret1");

		assertTrue(games instanceof SS3GamesUpdatedActivity);
		assertEquals("ann", LocalStorage.getUsername());
		assertEquals(ann.userId(), LocalStorage.getUserId());
		assertEquals(1, LocalStorage.getActiveGroup());
		assertTrue(LocalStorage.getOptInTerms());
	}

	@Test
	public void j5ForgottenPasswordIsReplacedAndMailed() throws Exception {
		Player ann = server.addPlayer("ann@example.org", "secret1", "ann", "female");
		Activity ss1 = account(R.id.existing_account);
		((EditText) ss1.findViewById(R.id.email)).setText("ann@example.org");

		// With the email filled in, this tap makes the server replace the password and mail the
		// new one. Without an email, the screen shows the ss1_email_empty toast instead, as the
		// login test checks.
		ss1.findViewById(R.id.ss1_text2).performClick();

		Dialog box = ShadowDialog.getLatestDialog();
		assertTrue(box.isShowing());
		assertEquals("We have sent a new password to ann@example.org.",
				((TextView) box.findViewById(R.id.txt)).getText().toString());
		String mail = server.lastMail("ann@example.org").text;
		// The new password is the text after the last ": " in the mail. Its SHA-1 matching the
		// stored hash shows that the server replaced the old one.
		String password = mail.substring(mail.lastIndexOf(": ") + 2).trim();
		assertEquals(WebApi.sha1Hash(password), ann.passwordSha1);
	}

	@Test
	public void j6NewFacebookIdentitySignsUpAndAKnownOneLogsIn() throws Exception {
		facebook("fb-77", "carla@example.org", "Carla Diaz", "female");
		// An unknown Facebook id leads to the username screen, as an email sign-up does.
		Activity ss2 = facebookLogin(account(R.id.new_player));
		assertTrue(ss2 instanceof SS2UsernameActivity);

		// Avatar 0 taps no avatar, yet sign-up still succeeds here, because the avatar comes from
		// Facebook.
		assertTrue(signUp(ss2, "carla", 0) instanceof SS17PersonalTerms);  // the avatar comes from Facebook
		Player carla = server.player("carla");
		assertEquals("fb-77", carla.fbId);
		assertEquals("female", carla.gender);
		assertEquals("Carla Diaz", carla.fullName);
		assertEquals("fb", LocalStorage.getType());
		assertEquals("carla", LocalStorage.getUsername());
		assertEquals(carla.userId(), LocalStorage.getUserId());

		server.setTermsAccepted("carla", true);
		// Local state is wiped, but the language flag is set again so the launch reaches the
		// account screen. The known Facebook id then logs in even though the gender property is
		// gone.
		LocalStorage.clear();
		LocalStorage.setInitialLanguageSetupDone(true);
		LoginManager.getInstance().logOut();
		System.clearProperty("facebook.gender");  // she no longer shares her gender
		assertTrue(facebookLogin(account(R.id.existing_account)) instanceof SS3GamesUpdatedActivity);
		assertEquals("carla", LocalStorage.getUsername());
		assertEquals(carla.userId(), LocalStorage.getUserId());
	}

	@Test
	public void j8TermsMustBeTickedThenAreAcceptedOnTheServer() throws Exception {
		Player ann = server.addPlayer("ann@example.org", "secret1", "ann", "female");
		Activity personal = submit(account(R.id.existing_account), "ann@example.org", "secret1");
		assertTrue(personal instanceof SS17PersonalTerms);

		// Without the tick, the click only shows the ss17_approve_terms toast, and nothing is
		// accepted yet.
		personal.findViewById(R.id.submitx).performClick();
		assertEquals(text(R.string.ss17_approve_terms), toast(personal));
		((CheckBox) personal.findViewById(R.id.termsCheck)).setChecked(true);
		personal.findViewById(R.id.submitx).performClick();
		Activity terms = RunApp.follow(personal, false);
		assertTrue(terms instanceof SS17Terms);

		terms.findViewById(R.id.submitx).performClick();
		assertEquals(text(R.string.ss17_approve_terms), toast(terms));
		// Ticking the first page alone does not yet mark the terms as accepted on the server.
		assertFalse(ann.termsAccepted);
		((CheckBox) terms.findViewById(R.id.termsCheck)).setChecked(true);
		terms.findViewById(R.id.submitx).performClick();

		assertTrue(RunApp.follow(terms, false) instanceof SS3GamesUpdatedActivity);
		assertTrue(ann.termsAccepted);
		// Going through the two terms pages raised the server's termsShown count to 2.
		assertEquals(2, ann.termsShown);
		assertTrue(LocalStorage.getOptInTerms());
	}

	// ---- what the screens check

	@Test
	public void loginRefusesABadEmailAShortPasswordAWrongPasswordAndANewPasswordWithoutEmail() throws Exception {
		server.addPlayer("ann@example.org", "secret1", "ann", "female");
		Activity ss1 = account(R.id.existing_account);
		ss1.findViewById(R.id.ss1_text2).performClick();
		assertEquals(text(R.string.ss1_email_empty), toast(ss1));

		// Each refusal keeps the login screen (assertSame) and shows its own toast. The
		// wrong-password case compares a literal text, not a string resource.
		assertSame(ss1, submit(ss1, "ann@example", "secret1"));
		assertEquals(text(R.string.ss1_email_not_valid), toast(ss1));
		assertSame(ss1, submit(ss1, "ann@example.org", "short"));
		assertEquals(text(R.string.ss1_password_not_valid), toast(ss1));
		assertSame(ss1, submit(ss1, "ann@example.org", "wrong-password"));
		assertEquals("Wrong password.", toast(ss1));
		assertFalse(LocalStorage.getUserLogin());
	}

	@Test
	public void signUpRefusesATakenEmailAndUsernameAndNeedsUsernameAndAvatar() throws Exception {
		server.addPlayer("ann@example.org", "secret1", "ann", "female");
		Activity ss1 = account(R.id.new_player);
		assertSame(ss1, submit(ss1, "ann@example.org", "secret1"));
		assertEquals("This e-mail address is already registered. Please log in.", toast(ss1));

		Activity ss2 = submit(ss1, "bob@example.org", "secret1");
		ss2.findViewById(R.id.mainOk).performClick();
		assertEquals(text(R.string.ss2_empty_username), toast(ss2));
		assertSame(ss2, signUp(ss2, "ann", 0));
		assertEquals(text(R.string.ss2_select_avatar), toast(ss2));

		// The taken username is refused, and the field is refilled with "ann1", which the server
		// does not have yet. Tapping OK again signs up under that name with the new email.
		assertSame(ss2, signUp(ss2, "ann", R.id.avatarBoy));
		assertEquals("The username ann is already taken.", toast(ss2));
		assertEquals("ann1", ((EditText) ss2.findViewById(R.id.username)).getText().toString());
		assertNull(server.player("ann1"));
		ss2.findViewById(R.id.mainOk).performClick();
		assertTrue(RunApp.follow(ss2, false) instanceof SS17PersonalTerms);
		assertEquals("bob@example.org", server.player("ann1").email);
	}

	// ---- helpers

	/** from the launcher to SS1 through SS0's button */
	private static Activity account(int button) throws Exception {
		// Setting the language flag first makes the launch skip the language screen and open the
		// account screen.
		LocalStorage.setInitialLanguageSetupDone(true);
		Activity ss0 = RunApp.follow(RunApp.launch(), false);
		assertTrue(ss0 instanceof SS0AccountActivity);
		ss0.findViewById(button).performClick();
		Activity ss1 = RunApp.follow(ss0, false);
		assertTrue(ss1 instanceof MainActivity);
		return ss1;
	}

	private static Activity submit(Activity ss1, String email, String password) throws Exception {
		((EditText) ss1.findViewById(R.id.email)).setText(email);
		((EditText) ss1.findViewById(R.id.password)).setText(password);
		ss1.findViewById(R.id.mainOk).performClick();
		return RunApp.follow(ss1, false);
	}

	/** SS2: types the username, taps the avatar (0: none) and Go */
	private static Activity signUp(Activity ss2, String username, int avatar) throws Exception {
		((EditText) ss2.findViewById(R.id.username)).setText(username);
		// 0 means no avatar tap, which tests the missing-avatar toast and the Facebook path.
		if (avatar != 0) ss2.findViewById(avatar).performClick();
		ss2.findViewById(R.id.mainOk).performClick();
		return RunApp.follow(ss2, false);
	}

	private static Activity acceptTerms(Activity personal) throws Exception {
		Activity screen = personal;
		// Two pages, the personal terms and then the general terms, each needing its check box
		// ticked before submitx moves on (see j8).
		for (int page = 0; page < 2; page++) {
			((CheckBox) screen.findViewById(R.id.termsCheck)).setChecked(true);
			screen.findViewById(R.id.submitx).performClick();
			screen = RunApp.follow(screen, false);
		}
		return screen;
	}

	private static void facebook(String id, String email, String name, String gender) {
		System.setProperty("facebook.id", id);
		System.setProperty("facebook.email", email);
		System.setProperty("facebook.name", name);
		System.setProperty("facebook.gender", gender);
	}

	private static Activity facebookLogin(Activity ss1) throws Exception {
		ss1.findViewById(R.id.facebookLogin).performClick();
		return RunApp.follow(ss1, false);
	}

	/** the text of the toast shown since the last call (the app's toasts show the message box layout) */
	private static String toast(Activity activity) throws Exception {
		// RunApp.follow runs first, as after every click in these tests. ShadowToast.reset then
		// clears the recorded toasts, so the next call reads only a newer one.
		RunApp.follow(activity, false);
		String text = RunApp.toast();
		ShadowToast.reset();
		return text;
	}
}
