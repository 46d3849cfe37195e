package com.jalsavan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.GameServer;

/**
 * The host: starts the stand-in game server on 127.0.0.1, points the app's server setting at it, starts the app in
 * Robolectric from its launcher activity (through App and the manifest) and prints each screen the app shows until
 * it waits for the user. Run: mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 * The tests drive the app through the same methods and share the helpers below.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		GameServer server = startHost();
		try {
			follow(launch(), true);
		} finally {
			server.stop();
		}
	}

	/** starts the stand-in server, points the app at it and creates the manifest's provider, as Android does */
	static GameServer startHost() throws Exception {
		// The map is static and outlives a test; without clearing, top() could return a screen of
		// an earlier test.
		task.clear();
		GameServer server = new GameServer().start();
		// Set before the app starts, so its first call already goes to this server.
		System.setProperty(WebApi.SERVER_PROPERTY, server.baseUrl());
		Robolectric.setupContentProvider(PicassoProvider.class, "com.jalsavan.com.squareup.picasso");
		return server;
	}

	/** startHost for the tests that tap SS3: its time of the last tap is of the clock that Robolectric starts anew in each test */
	static GameServer startHostForSS3() throws Exception {
		GameServer server = startHost();
		SS3GamesUpdatedActivity.mLastClickTime = 0;
		return server;
	}

	/** starts the launcher activity of the manifest */
	static Activity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.jalsavan");
		return start(intent);
	}

	/** the task: the screens started and not destroyed, the one on top (resumed) last, with their controllers */
	static final LinkedHashMap<Activity, ActivityController<? extends Activity>> task = new LinkedHashMap<>();

	/** starts a screen as Android does: the one on top is paused, then stopped, and destroyed if it finished itself */
	static Activity start(Intent intent) throws Exception {
		// Order as on a device: the old top pauses, the new one is created, started and resumed,
		// then the old one stops.
		ActivityController<? extends Activity> left = top();
		if (left != null) left.pause();
		// The intent must name a component; an implicit intent fails here.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
		if (left != null) {
			left.stop();
			if (left.get().isFinishing()) task.remove(left.get()).destroy();
		}
		// Put last, so top() returns it.
		task.put(screen.get(), screen);
		return screen.get();
	}

	/** the player leaves the screen (or the app is closed): it is paused, stopped and destroyed */
	static void leave(Activity screen) {
		// The screen must be in the task: remove returns null otherwise and this throws.
		task.remove(screen).pause().stop().destroy();
	}

	/**
	 * The last entry is the top; null when the task is empty.
	 */
	private static ActivityController<? extends Activity> top() {
		ActivityController<? extends Activity> top = null;
		for (ActivityController<? extends Activity> screen : task.values()) top = screen;
		return top;
	}

	/**
	 * Lets the app run (its server calls, its timers) and starts each screen it opens, until it waits for the user:
	 * nothing new for a while. Returns the screen on top.
	 */
	static Activity follow(Activity current, boolean print) throws Exception {
		if (print) print(current);
		long quietSince = System.currentTimeMillis();
		// Quiet means 1.5 s of wall time with no screen started or finished; each pass moves the
		// clock 500 ms so the app's timers run.
		while (System.currentTimeMillis() - quietSince < 1500) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null) next = shadowOf(current).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				current = start(next);
				if (print) print(current);
				quietSince = System.currentTimeMillis();
			} else if (current.isFinishing() && top() != null && top().get() == current) {
				leave(current); // it finished itself: the screen under it comes back
				if (top() != null) current = top().restart().resume().get();
				quietSince = System.currentTimeMillis();
			} else {
				// A real sleep lets the server calls on other threads finish.
				Thread.sleep(50);
			}
		}
		return current;
	}

	/** the activity's name and its visible texts, then those of a dialog on top */
	static void print(Activity activity) {
		StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
		texts(activity.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("  -- dialog\n");
			texts(dialog.getWindow().getDecorView(), out);
		}
		System.out.print(out);
	}

	static void texts(View view, StringBuilder out) {
		// A hidden view is skipped with all its children.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("  ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
	}

	// ---- the tests' helpers

	/** the start with the stored login (StartTest.storeLogin) leads to the games list */
	static Activity games() throws Exception {
		Activity screen = follow(launch(), false);
		// the splash waits for the drawing of a group's topic pictures before it asks for the games: wait with it
		for (int i = 0; i < 20 && screen instanceof SplashScreenActivity; i++) screen = follow(screen, false);
		assertTrue(String.valueOf(screen), screen instanceof SS3GamesUpdatedActivity);
		return screen;
	}

	/** the page of the games list on screen */
	static View page(Activity ss3) {
		ViewPager pager = ss3.findViewById(R.id.pager);
		return ((ViewPagerAdapter) pager.getAdapter()).getRegisteredFragment(pager.getCurrentItem()).getView();
	}

	/** the first game tile of the games list */
	static View tile(Activity ss3) {
		return ((ViewGroup) ((ViewGroup) page(ss3).findViewById(R.id.ll)).getChildAt(0)).getChildAt(0);
	}

	static void tab(Activity ss3, int position) throws Exception {
		((ViewGroup) ((ViewGroup) ss3.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position).performClick();
		follow(ss3, false);
	}

	static List<String> tabs(Activity ss3) {
		// The tab strip is the first child of the tabs view, one child per tab.
		ViewGroup strip = (ViewGroup) ((ViewGroup) ss3.findViewById(R.id.tabs)).getChildAt(0);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < strip.getChildCount(); i++) titles.add(((TextView) strip.getChildAt(i)).getText().toString());
		return titles;
	}

	/** the usernames of a list's rows */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		// A null convertView makes the adapter build a new row for each index.
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(text(list.getAdapter().getView(i, null, list), R.id.username));
		return names;
	}

	/** the game screen as the games list opens it */
	static Intent gameIntent(int gameId) {
		return new Intent(RuntimeEnvironment.getApplication(), SS6RunningGameActivity.class).putExtra("gameId", String.valueOf(gameId));
	}

	/** a finger pulls the list (the game) down from its top and lets go */
	static void pull(View layout) {
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// 11 moves from y 40 to 340 in steps of 30: a drag of 330 px from the down at 10.
		for (int y = 40; y <= 340; y += 30) layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 340, 0));
	}

	/** taps a button (OK, Cancel) of the message box on screen; @return the box's text */
	static String answer(String button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("no message box", dialog != null && dialog.isShowing());
		String text = text(dialog, R.id.txt);
		button(dialog, button).performClick();
		return text;
	}

	static Button button(Dialog dialog, String text) {
		List<View> views = new ArrayList<View>();
		views.add(dialog.getWindow().getDecorView());
		// Breadth-first through the dialog's views; the first button with exactly this text wins.
		for (int i = 0; i < views.size(); i++) {
			View v = views.get(i);
			if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
			if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) views.add(((ViewGroup) v).getChildAt(k));
		}
		throw new AssertionError("no button " + text);
	}

	/** the text of the latest toast (the app's toasts show the message box layout) */
	static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		assertNotNull("no toast", toast);
		return ((TextView) toast.getView().findViewById(R.id.txt)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** trimmed, its no-break spaces as spaces (the lists show " username " so) */
	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString().replace('\u00a0', ' ').trim();
	}

	static String text(int id) {
		// A string resource, read through the app's context.
		return App.contextOfApplication.getString(id);
	}
}
