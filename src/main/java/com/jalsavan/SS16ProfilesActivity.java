/*
 * Shows one player's profile: the name from the "username" extra and a round picture loaded by
 * Picasso, with a neutral avatar if loading fails. The top bar gets a chat button only when the
 * profile is not the logged-in user's own. The back key and the top back button both go through
 * returnActivity, which picks the screen to reopen from returnTo and gameId. tournamentId is the
 * one field that is static, so it survives a new instance of this screen.
 */
package com.jalsavan;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalsavan.util.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.Locale;

/*
 * SS16 Profile Activity: a player's name and picture, the chat button for other players
 */
public class SS16ProfilesActivity extends ActivityJalsaVan {

	/**
	 * These defaults stay when an extra is missing; a gameId of "0" means no game, which
	 * returnActivity checks.
	 */
	private String username = "";
	private String gameId = "0";
	private String returnTo = "";
	// kept over the way to SS9 and back: SS9 only hands back username, gameId and returnTo
	private static String tournamentId = "0";

	//firebase analytics
	private FirebaseAnalytics mFirebaseAnalytics;

	// goBack
	final View.OnClickListener defaultBackButton = new View.OnClickListener() {
		public void onClick(View view) {
			Sounds.buttonClick();
			returnActivity();
		}
	};

	// chat with the player shown
	final View.OnClickListener chatButton = new View.OnClickListener() {
		public void onClick(View view) {
			Sounds.buttonClick();
			// Hands on this screen's gameId and returnTo together with "SS16", the same values
			// this screen reads from its extras when it is opened again.
			Tools.startChatActivity(SS16ProfilesActivity.this, username, gameId, "SS16", returnTo, "", "");
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Changes locale to selected (updated) value
		super.attachBaseContext(MyContextWrapper.wrap(newBase, new Locale(LocalStorage.getLocale())));
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only below API level 5 is back routed by hand; on newer versions the system calls
		// onBackPressed itself.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		returnActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ss16_profile);
		doAfterSetContentView();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Each extra is taken only when present, so a missing one keeps the field's default,
			// and a missing tournamentId keeps whatever an earlier instance stored.
			if (extras.getString("username") != null) username = extras.getString("username");
			if (extras.getString("gameId") != null) gameId = extras.getString("gameId");
			if (extras.getString("returnTo") != null) returnTo = extras.getString("returnTo");
			if (extras.getString("tournamentId") != null) tournamentId = extras.getString("tournamentId");
		}

		L.debug("ss16 user " + username + " gameId " + gameId + " returnTo " + returnTo);

		// the chat button only for other players
		if (username.equals(LocalStorage.getUsername())) {
			Tools.fixTopLayout(findViewById(R.id.topLayout), defaultBackButton, null, "SS16ProfilesActivityNoChat");
		} else {
			Tools.fixTopLayout(findViewById(R.id.topLayout), defaultBackButton, chatButton, "SS16ProfilesActivityChat");
		}

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(SS16ProfilesActivity.this, "SS16", null);

		// name
		TextView usernameTextView = (TextView) findViewById(R.id.profileUsername);
		Tools.fixUsernameForTextView(usernameTextView, username).setTypeface(Fonts.returnFont(getApplicationContext(), "fonts/roboto_bold.ttf"));

		// picture
		int dim = (int) (getResources().getDimension(R.dimen.avatarProfile) + 0.5f);
		// Adding 0.5 before the cast rounds to the nearest pixel, e.g. 95.6 gives 96 rather than
		// 95; a corner radius of half that size makes the picture a circle.
		ImageView profilePicImageView = (ImageView) findViewById(R.id.profilePic);
		Picasso.get().load(WebApi.getPicAvatar(username)).resize(dim, dim).transform(new RoundedTransformation(dim / 2, 0)).error(R.drawable.ss99_avatar_neutral_id_male2).into(profilePicImageView);
	}

	@Override
	protected void onDestroy() {
		// Drawables are released from the view tree before super.onDestroy tears the activity
		// down.
		Tools.unbindDrawables(findViewById(R.id.ss16_root));
		System.gc();
		super.onDestroy();
	}

	private void returnActivity() {
		Bundle b = new Bundle();

		// Example: returnTo "" with gameId "42" reopens ss6 with gameId 42; with gameId "0" or ""
		// it reopens ss3 with an empty bundle.
		if (returnTo == null || returnTo.isEmpty()) {
			// no caller named: back to the game if there is one, else to the games list
			if (gameId != null && !gameId.isEmpty() && !gameId.equals("0")) {
				b.putString("gameId", gameId);
				ActivityLoader.load(this, ActivityLoader.ss6, ActivityLoader.actionGoBack, b);
			} else {
				ActivityLoader.load(this, ActivityLoader.ss3, ActivityLoader.actionGoBack, b);
			}
			return;
		}

		// Only ss6 and the tournament results get an extra; any other returnTo is loaded with an
		// empty bundle.
		if (returnTo.equals(ActivityLoader.ss6)) {
			b.putString("gameId", gameId);
		} else if (returnTo.equals(ActivityLoader.tournamentResults)) {
			b.putString("tournamentId", tournamentId);
		}

		ActivityLoader.load(this, returnTo, ActivityLoader.actionGoBack, b);
	}
}
