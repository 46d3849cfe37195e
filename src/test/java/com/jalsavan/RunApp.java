package com.jalsavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

/**
 * The host: starts the stand-in game server on 127.0.0.1, points the app's server setting at it, starts the app in
 * Robolectric from its launcher activity (through App and the manifest) and prints each screen the app shows until
 * it waits for the user. Run: mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 * The tests drive the app through the same methods.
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
		GameServer server = new GameServer().start();
		System.setProperty(WebApi.SERVER_PROPERTY, server.baseUrl());
		Robolectric.setupContentProvider(PicassoProvider.class, "com.jalsavan.com.squareup.picasso");
		return server;
	}

	/** starts the launcher activity of the manifest */
	static Activity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.jalsavan");
		return start(intent);
	}

	static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Lets the app run (its server calls, its timers) and starts each screen it opens, until it waits for the user:
	 * nothing new for a while. Returns the screen on top.
	 */
	static Activity follow(Activity current, boolean print) throws Exception {
		if (print) print(current);
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 1500) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null) next = shadowOf(current).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				current = start(next);
				if (print) print(current);
				quietSince = System.currentTimeMillis();
			} else {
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
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("  ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
	}
}
