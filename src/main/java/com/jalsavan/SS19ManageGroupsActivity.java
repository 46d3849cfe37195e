/*
 * Lists the groups the player can leave, built from Cache.retrieveLeavableGroups, with each
 * group's id held in the row's avatar field. When a leave request's reply arrives with id
 * ASyncDeleteGroup and a Bundle holding the row position, a success drops that row, removes the
 * group from the cached groups and reloads the groups with LOAD_MYGROUPS. The reload's reply
 * rewrites the groups cache, the categories and the active group, then rebuilds the list unless
 * the screen has been paused or stopped since. aSyncKilled is set in onPause and onStop and
 * cleared in onCreate, onStart and onResume.
 */
package com.jalsavan;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * SS19 Manage Groups Activity: the groups the player can leave, and leaving them
 */
public class SS19ManageGroupsActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {

	/**
	 * Each callback returns early on any other id, so ASyncDeleteGroup (0) and LOAD_MYGROUPS (1)
	 * must stay different.
	 */
	public static int ASyncDeleteGroup = 0;
	private final int LOAD_MYGROUPS = 1;

	private List<SS4ListItemFriendsRow> groupRows = new ArrayList<SS4ListItemFriendsRow>();
	private SS19GroupsAdapter adapter = null;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * True while paused or stopped; then only the list refresh after a reload is skipped, the
	 * caches are still updated.
	 */
	private boolean aSyncKilled = false;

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
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		ActivityLoader.load(this, ActivityLoader.ss10, ActivityLoader.actionGoBack);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aSyncKilled = false;

		setContentView(R.layout.ss19_manage_groups);

		doAfterSetContentView();

		Tools.fixTopLayout(findViewById(R.id.topLayout), defaultBackButton, null, getClass().getSimpleName());

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(SS19ManageGroupsActivity.this, "SS19", null);

		// the cached groups which can be left (name, id)
		SparseArray<String> groups = Cache.retrieveLeavableGroups();
		groupRows.clear();
		for (int i = 0; i < groups.size(); i++) {
			// The group name is the row's text and the group id its second argument, which
			// onTaskCompleted reads back through getAvatar.
			groupRows.add(new SS4ListItemFriendsRow(groups.valueAt(i), groups.keyAt(i), 0, "", 1));
		}

		ListView groupsListView = (ListView) findViewById(R.id.listGroups);
		adapter = new SS19GroupsAdapter(getApplicationContext(), this, groupRows);
		groupsListView.setAdapter(adapter);
	}

	final View.OnClickListener defaultBackButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Sounds.buttonClick();
			ActivityLoader.load(SS19ManageGroupsActivity.this, ActivityLoader.ss10, ActivityLoader.actionGoBack);
		}
	};

	@Override
	public void onTaskCompleted(int id, Bundle fromBundle, String result) {
		if (id != ASyncDeleteGroup) {
			return;
		}

		WeakReference<Context> dummyActivity = new WeakReference<Context>(this);
		JSONObject object = WebInterface.validateJSON(dummyActivity.get(), result);
		// Nothing changes unless the reply validates and carries success 1.
		if (object == null || object.optInt("success", 0) != 1) {
			return;
		}

		int position = fromBundle != null ? fromBundle.getInt("position", -1) : -1;
		// The position defaults to -1 when the bundle or key is missing, and the range check also
		// skips a position beyond the list's end.
		if (position >= 0 && position < groupRows.size()) {
			int groupId = groupRows.get(position).getAvatar();
			L.debug("ss19 left group " + groupId);
			groupRows.remove(position);
			removeGroupFromCache(groupId);
		}
		// The list is redrawn even when no row was removed.
		adapter.notifyDataSetChanged();

		// the server's groups are the truth: reload them (groups, categories, active group)
		new AsyncApiCall(LOAD_MYGROUPS, this, false).execute(WebApi.getMyGroups());
	}

	@Override
	public void onTaskCompleted(int id, String result) {
		if (id != LOAD_MYGROUPS) {
			return;
		}

		WeakReference<Context> dummyActivity = new WeakReference<Context>(this);
		JSONObject object = WebInterface.validateJSON(dummyActivity.get(), result);
		// A reply without a "groups" array leaves the caches and the active group untouched.
		if (object == null || object.optJSONArray("groups") == null) {
			return;
		}

		L.debug("active group " + object.toString());

		// save all groups to cache
		Cache.cacheGroups(object.optJSONArray("groups"));

		//set groups to category
		Categories.createCategories(object.optJSONArray("groups"), false, getApplicationContext());

		// actualize active group
		LocalStorage.setActiveGroup(object.optInt("groupIdActive", 0));

		// The caches are written before this check, so they stay current even when the screen is
		// no longer shown.
		if (aSyncKilled) {
			return;
		}

		// show what the server holds
		SparseArray<String> groups = Cache.retrieveLeavableGroups();
		// Rebuilds the rows the same way onCreate does, now from the freshly cached groups.
		groupRows.clear();
		for (int i = 0; i < groups.size(); i++) {
			groupRows.add(new SS4ListItemFriendsRow(groups.valueAt(i), groups.keyAt(i), 0, "", 1));
		}
		adapter.notifyDataSetChanged();
	}

	/*
	 * Drop a left group from the cached groups, so that SS3 has no tab for it even before the reload answers
	 */
	private void removeGroupFromCache(int groupId) {
		JSONArray groups = Cache.retrieveRawGroups();
		// Without cached groups there is nothing to remove and the active group stays as it is.
		if (groups == null) {
			return;
		}

		JSONArray remaining = new JSONArray();
		for (int i = 0; i < groups.length(); i++) {
			JSONObject g = groups.optJSONObject(i);
			// Example: cached groups with ids 3 and 7, leaving 7, keeps only the group with id 3;
			// entries that are not objects are kept.
			if (g != null && g.optInt("id") == groupId) continue;
			remaining.put(groups.opt(i));
		}
		Cache.cacheGroups(remaining);

		// If the left group was the active one, the first remaining group becomes active; with
		// none remaining the active group id is left as it was.
		if (LocalStorage.getActiveGroup() == groupId && remaining.length() > 0) {
			JSONObject first = remaining.optJSONObject(0);
			if (first != null) LocalStorage.setActiveGroup(first.optInt("id"));
		}
	}
}
