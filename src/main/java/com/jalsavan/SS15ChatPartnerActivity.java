/*
 * Lists the user's chat partners: onCreate starts one request, onTaskCompleted turns the
 * "chatPartners" JSON array into rows kept in SS15ListItemChatPartnerRows and shows them through
 * SS15ListItemChatPartnerAdapter, and tapping a row opens a chat with that partner. Results are
 * dropped while aSyncKilled is true, which is from onPause or onStop until onResume or onStart.
 * Both the back key and the top-bar back button go to the games screen.
 */
package com.jalsavan;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SS15ChatPartnerActivity extends ActivityJalsaVan implements AdapterView.OnItemClickListener, AsyncApiCallOnTaskCompleted {

	/**
	 * The same list instance is handed to the adapter, so row positions in the ListView are
	 * indexes into this list, and onItemClick relies on that.
	 */
	private List<SS15ListItemChatPartnerRow> SS15ListItemChatPartnerRows;
	private FirebaseAnalytics mFirebaseAnalytics;
	private boolean aSyncKilled = false;
	/**
	 * Passed to AsyncApiCall; onTaskCompleted does not check it, because this screen makes only
	 * this one request.
	 */
	private int ASyncGetChatPartners = 0;

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		aSyncKilled = false;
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below ECLAIR the back key is routed to onBackPressed by hand; later levels call
		// onBackPressed themselves.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		Tools.goBackGamesActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aSyncKilled = false;

		setContentView(R.layout.ss15_chatpartner);

		doAfterSetContentView();

		Tools.fixTopLayout(findViewById(R.id.topLayout), defaultBackButton, null, getClass().getSimpleName());


		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(SS15ChatPartnerActivity.this, "SS15", null);

		SS15ListItemChatPartnerRows = new ArrayList<SS15ListItemChatPartnerRow>();

		// List chat partners
		AsyncApiCall getChatPartners = new AsyncApiCall(ASyncGetChatPartners, SS15ChatPartnerActivity.this, true);
		getChatPartners.execute(WebApi.getChatPartners());
	}

	final View.OnClickListener defaultBackButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Sounds.buttonClick();
			Tools.goBackGamesActivity(SS15ChatPartnerActivity.this);
		}
	};

	@Override
	public void onTaskCompleted(int id, Bundle fromBundle, String result) {}

	@Override
	public void onTaskCompleted(int id, String result) {
		JSONObject object = null;
		JSONArray chatpartnersData;

		WeakReference<Context> dummyActivity = new WeakReference<Context>(this);

		object = WebInterface.validateJSON(dummyActivity.get(), result);
		if (object == null) {
			return;
		}
		if (aSyncKilled) {
			return;
		}

		// optJSONArray returns null when the key is missing or is not an array; in that case no
		// rows are built and only the empty container is shown.
		chatpartnersData = object.optJSONArray("chatPartners");

		// Clearing first means a repeated result replaces the rows instead of adding to them.
		SS15ListItemChatPartnerRows.clear();

		// List chat partners
		RelativeLayout chatpartnerView = (RelativeLayout) findViewById(R.id.chatpartner);
		ImageView chatpartnerStringView = (ImageView) findViewById(R.id.chatpartner_string);

		if (chatpartnersData != null && chatpartnersData.length() > 0) {
			ListView chatpartnerListView = (ListView) findViewById(R.id.listChatPartners);

			for (int i = 0; i < chatpartnersData.length(); i++) {
				String username;
				int avatarId;
				int avatarBadgeId;
				int chatpartnerNotification;
				String opponentProfilePic;

				// Entries that are not JSON objects are skipped without a row, so list positions
				// count only the valid entries, not the JSON indexes.
				JSONObject o2 = chatpartnersData.optJSONObject(i);

				if (o2 != null) {
					// Missing fields fall back to 0 or "", so a row is created even when its data
					// is incomplete; an empty username makes onItemClick ignore that row.
					avatarBadgeId = o2.optInt("avatarBadgeId", 0);
					avatarId = o2.optInt("avatarId", 0);
					username = o2.optString("username", "");
					chatpartnerNotification = o2.optInt("chatMessages", 0);
					opponentProfilePic = o2.optString("opponentProfilePic", "");

					SS15ListItemChatPartnerRow item = new SS15ListItemChatPartnerRow(username, avatarId, avatarBadgeId, chatpartnerNotification, opponentProfilePic);
					SS15ListItemChatPartnerRows.add(item);

					L.debug("JalsaVan", username);
				}
			}

			chatpartnerListView.setAdapter(new SS15ListItemChatPartnerAdapter(getApplicationContext(), this, SS15ListItemChatPartnerRows));

			Tools.getListViewSize(chatpartnerListView);

			chatpartnerListView.setOnItemClickListener(this);
		}

		// The container is made visible whether or not any partners were found.
		chatpartnerView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		Sounds.buttonClick();
		String opponentUsername = null;
		String opponentProfilePic = null;
		// Only clicks from listChatPartners set a username; any other parent leaves it null and
		// the method returns below.
		switch (parent.getId()) {
		case (R.id.listChatPartners):
			opponentUsername = SS15ListItemChatPartnerRows.get(position).getUsername();
			opponentProfilePic = SS15ListItemChatPartnerRows.get(position).getOpponentProfilePic();
			break;
		default:

			break;
		}

		if (opponentUsername == null || opponentUsername.length() == 0) {
			return;
		}

		int avatarId = SS15ListItemChatPartnerRows.get(position).getAvatar();
		L.debug("avatarId:" + avatarId);
		// The chat gets only the first decimal digit of the avatar id as text, for example 23
		// gives "2", along with game id "0" and "SS15" as the origin.
		L.debug("avatarId:" + String.valueOf(avatarId).substring(0, 1));
		Tools.startChatActivity(this, opponentUsername, "0", "SS15", "", String.valueOf(avatarId).substring(0, 1), opponentProfilePic);
	}
}
