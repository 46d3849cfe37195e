/*
 * Lets the player pick two of nine topics for a game round, then sends the choice to the server
 * and moves on to answering questions. onCreate takes the game id from the intent and gets topics
 * from Cache or, failing that, from the server. assignTopics binds each topic to a numbered image
 * button whose click listener tracks selections. Topic images are drawn straight away when the
 * active group's categories include them, or else after a groups fetch whose reply arrives in the
 * three-argument onTaskCompleted. Replies are routed by task id and dropped or redirected
 * according to the lifecycle-driven aSyncKilled flag.
 */
package com.jalsavan;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.ArrayMap;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SS7ChooseTopicsActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {

	private String gameId = "";
	/**
	 * Static task ids returned with each reply so onTaskCompleted can route it.
	 */
	private static int ASyncGetCategories = 0;
	private static int ASyncChooseCategories = 1;
	private static int ASyncLoadMyGroups = 2;
	/**
	 * Number of currently selected topics, 0 to 2; reaching 2 sends the choice and blocks further
	 * clicks.
	 */
	private int chosenTopicsNumber = 0;
	private int catWidth = 0;
	private int catHeight = 0;
	/**
	 * Each button's tag map holds one of these two constants as its "state".
	 */
	private static final String STATE_ACTIVE = "active";
	private static final String STATE_INACTIVE = "inactive";
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Holds the chosen topic ids under "cat1" and "cat2" in the order they were picked.
	 */
	private Bundle bundle = new Bundle();
	private TypedArray activeCategory;
	private TypedArray inactiveCategory;
	private boolean aSyncKilled = false;

	//-----------------------------------------
	// overides
	//-----------------------------------------

	@Override
	protected void onStart() {
		super.onStart();
		aSyncKilled = false;
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		aSyncKilled = true;
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

  @Override
  protected void onPause() {
    super.onPause();
    aSyncKilled = true;
  }

  @Override
  protected void onResume() {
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
		setContentView(R.layout.ss7_choose_topics);
		doAfterSetContentView();

    // Disable back button
		Tools.fixTopLayout(findViewById(R.id.topLayout), null, null, getClass().getSimpleName());
		// Firebase analytics
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this, "SS7", null /* class override */);
		activeCategory = getResources().obtainTypedArray(R.array.categories_big_active);
		inactiveCategory = getResources().obtainTypedArray(R.array.categories_big_inactive);
		// Convert given DP width/height to pixels
		catWidth = (int) (100 * getResources().getDisplayMetrics().density + 0.5f);
		catHeight = (int) (98 * getResources().getDisplayMetrics().density + 0.5f);

		Bundle extras = getIntent().getExtras();
		// gameId must be a numeric string, since it is parsed for the cache lookups here and in
		// the categories reply.
		gameId = extras.getString("gameId");
		LocalStorage.setGameRunning(true);
		new PushBroadcastReceiver().dismissAllNotifications(this);

		JSONArray topics = Cache.getTopics(Integer.parseInt(gameId));
		// A malformed cached list falls back to fetching topics from the server, the same as an
		// empty or missing one.
		if (topics != null && topics.length() > 0) {
			L.debug(topics.toString());
			try {
				assignTopics(topics);
			} catch (JSONException e) {
				new AsyncApiCall(ASyncGetCategories, this, true).execute(WebApi.getCategoriesASync(gameId));
			}
		} else {
			new AsyncApiCall(ASyncGetCategories, this, true).execute(WebApi.getCategoriesASync(gameId));
		}
	}

	//-----------------------------------------
	// private class methods
	//-----------------------------------------

	private SparseIntArray getButtons() {
		// Maps button positions 1 to 9 to view ids; topic index i in the server list uses position
		// i + 1.
		SparseIntArray ar = new SparseIntArray();
		ar.put(1, R.id.category_1); ar.put(2, R.id.category_2);
		ar.put(3, R.id.category_3); ar.put(4, R.id.category_4);
		ar.put(5, R.id.category_5); ar.put(6, R.id.category_6);
		ar.put(7, R.id.category_7); ar.put(8, R.id.category_8);
		ar.put(9, R.id.category_9);
		return ar;
	}

	private void disableClickOfButtons() {
		L.debug("JalsaVan", "disableClickOfButtons");
		SparseIntArray buttons = getButtons();
		for (int i=1; i<10; i++) {
			ImageView iv = (ImageView) findViewById(buttons.get(i));
			iv.setClickable(false);
		}
	}


	private void assignTopics(JSONArray topics) throws JSONException {
		final SparseIntArray buttons = getButtons();
		int topic = 0;
		Sounds.introCategories();
		// Map holding data about current active groups of user
		ArrayMap<String, Integer> mapCategories = Cache.retrieveGroupsCategories();
		for (int i=0; i<topics.length(); i++) {
			// getInt throws for a non-numeric entry, which the callers catch to refetch or to
			// leave the screen.
			topic = topics.getInt(i);
			int topicButtonId = i+1;
			Map<String, String> tagData = new HashMap<String, String>();
			tagData.put("id", String.valueOf(topicButtonId));
			tagData.put("topic", String.valueOf(topic));
			tagData.put("state", STATE_INACTIVE);
			final int buttonId = buttons.get(topicButtonId);
			ImageView iv = (ImageView) findViewById(buttonId);
			iv.setTag(tagData);
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Ignores clicks once two topics are chosen, so the choose-categories request
					// is sent only once.
					if (chosenTopicsNumber == 2) {
						return;
					}
					Sounds.buttonClick();
					Map<String, String> data = (Map<String, String>) v.getTag();
					ImageView iv = (ImageView) findViewById(buttons.get(Integer.parseInt(data.get("id"))));
					int topic = Integer.parseInt(data.get("topic"));

					// The tag stores the constant object itself, so this reference check matches
					// buttons that still hold STATE_INACTIVE.
					if (data.get("state") == STATE_INACTIVE) {
						Categories.loadBigCategory(SS7ChooseTopicsActivity.this, topic, iv, Categories.active);
						data.put("state", STATE_ACTIVE);
						// Check number of chosen categories
						chosenTopicsNumber++;

						// The first pick is stored as cat1 and the second as cat2.
						bundle.putInt("cat"+String.valueOf(chosenTopicsNumber), Integer.parseInt(data.get("topic")));

					} else {
						Categories.loadBigCategory(SS7ChooseTopicsActivity.this, topic, iv, Categories.inactive);
						data.put("state", STATE_INACTIVE);
						// Removes the key for the current count before decrementing, so with one
						// topic chosen cat1 is removed and the count returns to 0.
						bundle.remove("cat"+String.valueOf(chosenTopicsNumber));
						chosenTopicsNumber--;
					}
					iv.setTag(data);
					if (chosenTopicsNumber == 2) {
						// User has chosen two categories
						int category1 = bundle.getInt("cat1");
						int category2 = bundle.getInt("cat2");
						new AsyncApiCall(ASyncChooseCategories, SS7ChooseTopicsActivity.this, true, getString(R.string.progress_get_questions))
								.execute(WebApi.chooseCategories(gameId, category1, category2));
					}
				}
			});
			// When the active group's categories lack this topic, the groups are fetched first;
			// the topic and view id travel in the bundle so the reply can draw this button.
			if (Categories.getCategoryExist(mapCategories, LocalStorage.getActiveGroup(), topic).equals(true)) {
				Categories.loadBigCategoryWithPicasso(this, topic, catWidth, catHeight, iv, Categories.inactive);
			} else {
				Bundle topicBundle = new Bundle();
				topicBundle.putInt("topic", topic);
				topicBundle.putInt("ivRes", buttonId);
				L.debug("NOT_FOUND: "+LocalStorage.getActiveGroup()+" "+topic);
				new AsyncApiCall(ASyncLoadMyGroups, topicBundle, this, false).execute(WebApi.getMyGroups());
			}
		}
	}

	@Override
	public void onDestroy() {
		aSyncKilled = true;
		// Releases the typed arrays obtained in onCreate.
		activeCategory.recycle();
		inactiveCategory.recycle();
		Tools.unbindDrawables(findViewById(R.id.ss7_root));
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Nope!
	}

	//-----------------------------------------
	// implements methods
	//-----------------------------------------

	@Override
	public void onTaskCompleted(int taskId, String response) {
		final JSONObject json = WebInterface.validateJSON(new WeakReference<SS7ChooseTopicsActivity>(this).get(), response);
		// && binds tighter than ||, so an invalid reply, or one arriving once the activity is both
		// marked killed and destroyed, shows the no-connection dialog, whose action opens the
		// new-game activity.
		if (json == null || aSyncKilled && isDestroyed()) {
			new NoInternetDialog(this) { @Override public void run() {
				Tools.startNewGameActivity(SS7ChooseTopicsActivity.this);
			}};
			return;
		}
		if (taskId == ASyncGetCategories) {
			JSONArray jsonTopics = json.optJSONArray("categoryIds");
			if (jsonTopics != null) {
				// Topics are cached per game so reopening the screen can skip this request.
				Cache.topics(Integer.parseInt(gameId), jsonTopics);
				try {
					assignTopics(jsonTopics);
				} catch (JSONException e) {
 					Tools.startGamesActivity(this);
				}
			} else {
				Tools.startGamesActivity(this);
			}
		} else if (taskId == ASyncChooseCategories) {
			LocalStorage.killTime("prefs_games_TimeMillis");
			json.optInt("showAd", 0);
			String adId = json.optString("adid", "");
			int round = json.optInt("round", -1);
			String opponentUsername = json.optString("opponentUsername", "");
      String avatarIdOpponent = json.optString("avatarIdOpponent", "");
      String opponentProfilePic = json.optString("opponentProfilePic", "");
			JSONObject questionsJson = json.optJSONObject("questions");
			// Cached topics no longer needed
			LocalStorage.removeKey("prefs_topics" + gameId);
			// Only rounds 1 to 4 with questions present go to answering; any other reply returns
			// to the game screen.
			if (round > 0 && round < 5 && questionsJson != null) {
				L.debug("JalsaVan", "Start SS8 startAnswerQuestionsActivity");
				Tools.startAnswerQuestionsActivity(this, gameId, String.valueOf(round), opponentUsername, questionsJson.toString(), avatarIdOpponent, adId, opponentProfilePic);
			} else {
				Tools.startGameActivity(this, gameId, false);
			}
		}
	}


  public void onTaskCompleted(int taskId, Bundle extras, String response) {
    final JSONObject json = WebInterface.validateJSON(new WeakReference<SS7ChooseTopicsActivity>(this).get(), response);
    if (json == null || aSyncKilled) {
      return;
    }
    if (taskId == ASyncLoadMyGroups) {
      // The fetched groups refresh the cache and category data before the pending button image is
      // loaded, using the topic and view id from extras.
      final JSONArray groups = json.optJSONArray("groups");
      Cache.cacheGroups(groups);
      Categories.createCategories(groups, false, getApplicationContext());
      int topic = extras.getInt("topic");
      int ivRes = extras.getInt("ivRes");
      ImageView iv = (ImageView) findViewById(ivRes);
      Categories.loadBigCategoryWithPicasso(this, topic, catWidth, catHeight, iv, Categories.inactive);
    }
  }
}
