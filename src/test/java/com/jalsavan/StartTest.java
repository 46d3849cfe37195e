/*
 * Launches the app through RunApp against a GameServer started for each test and checks which
 * first screen each stored login state leads to.
 */
package com.jalsavan;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/** J1 the start and J7 the automatic login, from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = RunApp.startHost();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void firstStartAsksForTheLanguageThenShowsTheAccountScreen() throws Exception {
		// Before the initial language setup is marked done, launch stops on the language screen.
		assertTrue(RunApp.follow(RunApp.launch(), false) instanceof PreSS0Activity);

		LocalStorage.setInitialLanguageSetupDone(true);
		assertTrue(RunApp.follow(RunApp.launch(), false) instanceof SS0AccountActivity);
	}

	@Test
	public void storedLoginThatTheServerKnowsOpensTheGames() throws Exception {
		storeLogin(server.addPlayer("ann@example.org", "secret1", "ann", "f").userId(), "secret1");
		server.setTermsAccepted("ann", true);

		Activity screen = RunApp.follow(RunApp.launch(), false);

		assertTrue(screen instanceof SS3GamesUpdatedActivity);
		assertEquals("ann", LocalStorage.getUsername());
	}

	@Test
	public void storedLoginWithoutAcceptedTermsShowsTheTermsFirst() throws Exception {
		storeLogin(server.addPlayer("ann@example.org", "secret1", "ann", "f").userId(), "secret1");

		assertTrue(RunApp.follow(RunApp.launch(), false) instanceof SS17PersonalTerms);
	}

	@Test
	public void storedLoginThatTheServerRefusesIsClearedAndShowsTheAccountScreen() throws Exception {
		// The stored hash is of a wrong password; the server refuses it and the app clears the
		// stored login and email.
		storeLogin(server.addPlayer("ann@example.org", "secret1", "ann", "f").userId(), "wrong-password");

		assertTrue(RunApp.follow(RunApp.launch(), false) instanceof SS0AccountActivity);
		assertFalse(LocalStorage.getUserLogin());
		assertEquals("", LocalStorage.getEmail());
	}

	/**
	 * Stores a login as the app keeps it: the password only as its SHA-1 hash from WebApi, with
	 * ann's email, name and gender fixed. The language flag is set so launch skips that screen;
	 * ShopTest and StatsTest use this too.
	 */
	static void storeLogin(String userId, String password) {
		LocalStorage.setInitialLanguageSetupDone(true);
		LocalStorage.setEmailLogin("ann@example.org", WebApi.sha1Hash(password), "ann", "f");
		LocalStorage.setUserId(userId);
		LocalStorage.setUserLogin(true);
	}
}
