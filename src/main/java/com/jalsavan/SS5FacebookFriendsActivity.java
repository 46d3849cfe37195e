/*
 * Shows the user's Facebook friends who also play, fetched from the game server, and starts a new
 * game against the friend that is tapped. onCreate sets up the Facebook game-request dialog,
 * starts the friend fetch and binds the player list. onTaskCompleted receives both server replies,
 * told apart by task id, and either fills the list or opens topic selection for the new game. The
 * aSyncKilled flag, toggled by the lifecycle methods, decides which replies are still acted on.
 */
package com.jalsavan;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalsavan.util.CustomAlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SS5FacebookFriendsActivity extends ActivityJalsaVan implements AdapterView.OnItemClickListener, AsyncApiCallOnTaskCompleted {

	private SS5ListItemFriendsAdapter adapter = null;
	private SS5ListItemFriendsAdapter adapter2 = null;
	private List<SS5ListItemFriendsRow> SS5ListItemFriendsRows;
	private List<SS5ListItemFriendsRow> SS5ListItemFriendsPlayerRows;
	private HashMap<String, String> facebookFriends;
	private List<String> facebookFriendsNotInvited;
	private FirebaseAnalytics mFirebaseAnalytics;
	private List<String> facebookFriendsPlayers;
	private MyProgressDialog progressDialog;
	/**
	 * Task ids passed to AsyncApiCall and handed back to onTaskCompleted to tell the two requests
	 * apart.
	 */
	private int ASyncStartNewGameAgainstPlayer = 0;
	private int ASyncGetFbUsers = 1;
	/**
	 * Opponent name kept between the tap in onItemClick and the start-game reply, where it is
	 * passed to Cache.newGame; it is reset on every tap.
	 */
	private String newGameUsername = "";
	/**
	 * True while the activity is paused, stopped or destroyed; onTaskCompleted then drops
	 * start-game replies but still applies the friend list.
	 */
	private boolean aSyncKilled = false;
	private CallbackManager callbackManager;
	private GameRequestDialog requestDialog;

	//-----------------------------------------
	// overides
	//-----------------------------------------

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		aSyncKilled = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		aSyncKilled = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		aSyncKilled = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		aSyncKilled = false;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(MyContextWrapper.wrap(base, new Locale(LocalStorage.getLocale())));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aSyncKilled = false;
		setContentView(R.layout.ss5_fb_players);
		doAfterSetContentView();

		// For FB-sharing
		FacebookSdk.sdkInitialize(getApplicationContext());
		// The manager must exist before the dialog registers its callback, and onActivityResult
		// forwards results to it so the dialog's callbacks run.
		callbackManager = CallbackManager.Factory.create();
		requestDialog = new GameRequestDialog(this);
		requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
			public void onSuccess(GameRequestDialog.Result result) {
				// Request Id: result.getRequestId()
				String request = result.getRequestId();
			}
			public void onCancel() {
				// Cancel here
			}
			public void onError(FacebookException error) {
				// Error here
			}
		});

		Tools.fixTopLayout(findViewById(R.id.topLayout), defaultBackButton, null, getClass().getSimpleName());

		// Firebase analytics
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this, "SS5", null /* class override */);

		// Get Facebook friends
		new AsyncApiCall(ASyncGetFbUsers, this, true).execute(WebApi.getFBUsers());
		SS5ListItemFriendsRows = new ArrayList<SS5ListItemFriendsRow>();
		SS5ListItemFriendsPlayerRows = new ArrayList<SS5ListItemFriendsRow>();

		// Fill Facebook players lists
		ListView listview2 = (ListView) findViewById(R.id.listFacebookPlayers);
		adapter2 = new SS5ListItemFriendsAdapter(getApplicationContext(), SS5ListItemFriendsPlayerRows);
		listview2.setAdapter(adapter2);
		listview2.setOnItemClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only below API level 5 is back routed here by hand; newer platforms call onBackPressed
		// themselves.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Take care of calling this method on earlier versions of
			// the platform where it doesn't exist.
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		Tools.goBackGamesActivity(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		aSyncKilled = true;
		// Lists and map are emptied and nulled so rows and friend data are released with the
		// activity.
		if (facebookFriendsNotInvited != null) {
			facebookFriendsNotInvited.clear();
			facebookFriendsNotInvited = null;
		}
		if (SS5ListItemFriendsRows != null) {
			SS5ListItemFriendsRows.clear();
			SS5ListItemFriendsRows = null;
		}
		if (SS5ListItemFriendsPlayerRows != null) {
			SS5ListItemFriendsPlayerRows.clear();
			SS5ListItemFriendsPlayerRows = null;
		}
		if (facebookFriends != null) {
			facebookFriends.clear();
			facebookFriends = null;
		}
		Tools.unbindDrawables(findViewById(R.id.ss5_root));
		System.gc();
	}

	//-----------------------------------------
	// implements methods
	//-----------------------------------------

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long viewId) {
		Sounds.buttonClick();
		// Cleared first so a tap on an empty username leaves no stale opponent from an earlier
		// tap.
		newGameUsername = "";
		switch(parent.getId()) {
			case R.id.listFacebookPlayers:
				String username = SS5ListItemFriendsPlayerRows.get(position).getUsername();
				// Rows with a null or empty username send no request.
				if (username != null && username.length() != 0) {
					newGameUsername = username;
					new AsyncApiCall(ASyncStartNewGameAgainstPlayer, this, true).execute(WebApi.startNewGameAgainstPlayerASync(username));
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Important. Do not change.
		super.onActivityResult(requestCode, resultCode, data);
		// Hands Facebook dialog results to the callback manager; without it the request dialog
		// never reports success, cancel or error.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	//-----------------------------------------
	// private class methods
	//-----------------------------------------

	private void sendRequestDialog(String facebookId) {
		// The dialog is shown only when the server reports success as "1"; otherwise nothing
		// happens.
		JSONObject jsonInvite = WebApi.getInviteText("&type=fbAndroid");
		if (jsonInvite.optString("success").equals("1")) {
			String invitationText = jsonInvite.optString("invitationText");
			GameRequestContent content = new GameRequestContent.Builder()
					.setMessage(invitationText)
					.setTo(facebookId)
					.build();
			requestDialog.show(content);
		}
	}

	private CustomAlertDialog showDialogBox(String text) {
		final CustomAlertDialog alert = new CustomAlertDialog(this);
		alert.setText(text);
		alert.setCancelable(false);
		alert.setYes(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
			}
		});
		return alert;
	}

	// Return to games activity
	final View.OnClickListener defaultBackButton = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Sounds.buttonClick();
			Tools.startNewGameActivity(SS5FacebookFriendsActivity.this);
		}
	};

	public void onTaskCompleted(int taskId, String response) {
		final JSONObject json = WebInterface.validateJSON(new WeakReference<SS5FacebookFriendsActivity>(this).get(), response);
		// Because && binds tighter than ||, this returns on an invalid reply, or on any reply
		// other than the friend list while aSyncKilled is set; the friend list is still added to
		// the rows while the activity is paused.
		if (json == null || aSyncKilled && taskId != ASyncGetFbUsers) {
			return;
		}
		if (taskId == ASyncStartNewGameAgainstPlayer) {
			AppEventsLogger.newLogger(SS5FacebookFriendsActivity.this).logEvent("new_game");
			int success = json.optInt("success", 0);
			int gameId = json.optInt("gameId", 0);
			JSONArray categoryIds = json.optJSONArray("categoryIds");
			// A game is cached and topic selection opened only when success is 1, the game id is
			// positive and category ids exist; otherwise the tap has no visible effect.
			if (success == 1 && gameId > 0 && categoryIds != null) {
				Cache.newGame(gameId, newGameUsername);
				Tools.startTopicActivity(SS5FacebookFriendsActivity.this, String.valueOf(gameId), categoryIds.toString());
			}
		} else if (taskId == ASyncGetFbUsers) {
			L.debug("facebookfriends "+json.toString());
			int success = json.optInt("success", 0);
			JSONArray players = json.optJSONArray("player");
			if (players != null) {
				L.debug(players.toString());
			}
			if (success == 1 && players != null) {
				for (int i=0; i<players.length(); i++) {
					JSONObject newJson = players.optJSONObject(i);
					if (newJson != null) {
						String pfbid = newJson.optString("fbid");
						String pusername = newJson.optString("username");
						// A blank name falls back to the index, so the third entry (i = 2) shows
						// "user 2".
						if (pusername.isEmpty()) {
							pusername = "user " + String.valueOf(i);
						}
						// The profile picture comes from the public Graph picture endpoint keyed
						// by the friend's fbid.
						String userUrl = "https://graph.facebook.com/" + pfbid + "/picture?type=square";
						SS5ListItemFriendsPlayerRows.add(new SS5ListItemFriendsRow(pusername, pusername, userUrl, pfbid));
					}
				}
				// Rows are appended to the list adapter2 was built on, so this notify is needed
				// for the ListView to show them.
				adapter2.notifyDataSetChanged();
			}
		}
	}
	public void onTaskCompleted(int taskId, Bundle extras, String response) { /* no action. */ }
}
