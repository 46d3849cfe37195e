/*
 * Lists the available tournaments. onCreate requests them through AsyncApiCall, and
 * onTaskCompleted turns the tournamentsInfo array into TournamentsListRow items, binds them to a
 * TournamentsListAdapter and registers this activity as the item click listener. Tapping a row
 * opens TournamentInfo with that row's id and finishes this screen, while back goes to the games
 * screen through Tools. The tournamentsList field is the same list the adapter shows, so list
 * positions index it directly.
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

import com.google.android.gms.analytics.GoogleAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TournamentsList extends ActivityJalsaVan implements AdapterView.OnItemClickListener, AsyncApiCallOnTaskCompleted {

    /**
     * Request code passed to AsyncApiCall and matched in onTaskCompleted.
     */
    private static int ASYNC_GET_TOURNAMENTS = 0;
    /**
     * Lifecycle flag: set false in onCreate, onStart and onResume, and true in onPause, onStop and
     * onDestroy.
     */
    private boolean aSyncKilled = false;
    /**
     * Null until the first successful response; onItemClick reads it by position.
     */
    private List<TournamentsListRow> tournamentsList;

    // option which redirects in games activity
    final View.OnClickListener defaultBackButton = new View.OnClickListener() {
        public void onClick(View v) {
            Sounds.buttonClick();
            Tools.goBackGamesActivity(TournamentsList.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournaments_list);
        aSyncKilled = false;

        doAfterSetContentView();
        // The shared top bar gets the back handler that returns to the games screen.
        Tools.fixTopLayout(findViewById(R.id.topLayout), defaultBackButton, null, this.getClass().getSimpleName());

        // load tournaments
        new AsyncApiCall(ASYNC_GET_TOURNAMENTS, TournamentsList.this, true).execute(new String[]{WebApi.getTournaments()});
    }

    @Override
    public void onTaskCompleted(int callback, String result) {
        WeakReference<TournamentsList> weakActivity = new WeakReference<TournamentsList>(TournamentsList.this);
        JSONObject json = WebInterface.validateJSON(weakActivity.get(), result);
        if (callback == ASYNC_GET_TOURNAMENTS) {

            // Only a success value of 1 builds the list; otherwise the list view stays empty and
            // has no click listener.
            if (json.optInt("success", 0) == 1) {
                JSONArray jsonArrlb = json.optJSONArray("tournamentsInfo");

                ListView listView = (ListView) findViewById(R.id.listTournaments);
                listView.setFocusable(false);
                // Passing null makes fillTournamentsArray build a fresh list for each response,
                // and false keeps its size cap active.
                tournamentsList = fillTournamentsArray(null, jsonArrlb, false);
                listView.setAdapter(new TournamentsListAdapter(this, this, tournamentsList));
                // The click listener is set after the adapter, so rows respond to taps only once
                // data has loaded.
                listView.setOnItemClickListener(this);

            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Sounds.buttonClick();
        Intent intent = new Intent(TournamentsList.this, TournamentInfo.class);
        // position indexes tournamentsList directly because the adapter was built on this same
        // list.
        intent.putExtra("tournamentId",tournamentsList.get(position).getTournamentId());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right,R.anim.fadeout2);
        finish();
    }

    // fill ArrayList with list's info (needed to fill the list view adapter)
    private List<TournamentsListRow> fillTournamentsArray (List<TournamentsListRow> rl, JSONArray jsonArr, boolean showAll) {

        if (rl==null) {
            rl = new ArrayList<TournamentsListRow>();
        } else {
            rl.clear();
        }

        // Entries that are not objects are skipped but still advance i, so they count toward the
        // cap.
        for(int i=0; i < jsonArr.length(); i++) {

            JSONObject j = jsonArr.optJSONObject(i);

            if (j != null) {
                rl.add(new TournamentsListRow(j.optString("name"),j.optInt("id"), j.optString("label"), j.optInt("colorCode")));
            }

            // limit the loaded list size unless all entries are requested
            if (!showAll && i > 10) {
                // The check runs after the add, so indices 0 through 11 are processed: a 20-entry
                // array yields at most 12 rows, fewer if some of those entries are not objects.
                break;
            }
        }

        return rl;
    }

    @Override
    public void onTaskCompleted(int callback, Bundle extras, String result) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        aSyncKilled = true;
    }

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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before ECLAIR the back key is routed to onBackPressed here for a first press; the event
        // then still goes to super.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale saved in LocalStorage so resources resolve in
        // that language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, new Locale(LocalStorage.getLocale())));
    }

    @Override
    public void onBackPressed() {
        // The back key goes to the games screen like the toolbar button, but without the click
        // sound.
        Tools.goBackGamesActivity(TournamentsList.this);
    }
}
