/*
 * Shows one player's results for a tournament. The tournament id comes from the launching intent,
 * onCreate styles the static views and starts an AsyncApiCall, and onTaskCompleted receives the
 * response, fills the three stat fields and rebuilds the leaderboard. Leaderboard data flows from
 * the JSON array through fillTopPlayersArray into the tournamentLeaderboard field, then to
 * loadBottomTopPlayers, which binds it to a TournamentResultsAdapter and stretches the background
 * image to the list height. Both the toolbar back button and the back key return to TournamentInfo
 * with the same id and finish this activity.
 */
package com.jalsavan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TournamentResults extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {

    /**
     * Lifecycle flag: set false in onCreate, onStart and onResume, and true in onPause, onStop and
     * onDestroy.
     */
    private boolean aSyncKilled = false;
    private int tournamentId = 0;
    /**
     * Request code handed to AsyncApiCall and compared in onTaskCompleted to recognise the results
     * response.
     */
    private int ASYNC_GET_TOURNAMENT_RESULTS = 0;
    /**
     * Starts null; fillTopPlayersArray creates it on the first response and clears and refills the
     * same list object on later ones.
     */
    private List<TournamentResultsRow> tournamentLeaderboard;

    // back button to return in TournamentInfo activity
    final View.OnClickListener defaultBackButton = new View.OnClickListener() {
        public void onClick(View v) {
            Sounds.buttonClick();
            // Relaunches TournamentInfo for the same tournament rather than relying on the back
            // stack, then finishes so this screen is not left behind it.
            Intent intent = new Intent(TournamentResults.this, TournamentInfo.class);
            intent.putExtra("tournamentId",tournamentId);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left,R.anim.fadeout2);
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournament_results);
        aSyncKilled = false;

        doAfterSetContentView();

        // Wires the shared top bar with this screen's back handler, passing the simple class name
        // alongside.
        Tools.fixTopLayout(findViewById(R.id.topLayout), defaultBackButton, null, this.getClass().getSimpleName());

        // get tournamentId passed as extra
        tournamentId=Integer.parseInt(getIntent().getStringExtra("tournamentId"));

        // change font type for dom local textviews
        Typeface ff = Fonts.returnFont(this, "fonts/roboto_medium.ttf");
        // Each label and its data field get the same medium font; the data fields are looked up
        // again by id in onTaskCompleted.
        TextView tournamentCorrectAnswers = (TextView)findViewById(R.id.tournamentCorrectAnswers);
        TextView tournamentCorrectAnswersData = (TextView)findViewById(R.id.tournamentCorrectAnswersData);
        TextView tournamentAnsweredIn = (TextView)findViewById(R.id.tournamentAnsweredIn);
        TextView tournamentAnsweredInData = (TextView)findViewById(R.id.tournamentAnsweredInData);
        TextView tournamentCurrentRanking = (TextView)findViewById(R.id.tournamentCurrentRanking);
        TextView tournamentCurrentRankingData = (TextView)findViewById(R.id.tournamentCurrentRankingData);
        tournamentCorrectAnswers.setTypeface(ff);
        tournamentCorrectAnswersData.setTypeface(ff);
        tournamentAnsweredIn.setTypeface(ff);
        tournamentAnsweredInData.setTypeface(ff);
        tournamentCurrentRanking.setTypeface(ff);
        tournamentCurrentRankingData.setTypeface(ff);

        // set background for bottom layout
        ImageView top50background = (ImageView) findViewById(R.id.top50background);
        // The bottom background is set once here; loadBottomTopPlayers later only raises its
        // minimum height.
        top50background.setBackgroundResource(R.drawable.ss11_blue_area_bottom2);

        // The request URL is built from tournamentId, so the id must be parsed before this call;
        // the response arrives in onTaskCompleted with ASYNC_GET_TOURNAMENT_RESULTS as the
        // callback code.
        new AsyncApiCall(ASYNC_GET_TOURNAMENT_RESULTS, TournamentResults.this, true).execute(new String[]{WebApi.getTournamentResults(tournamentId)});
    }

    @Override
    public void onTaskCompleted(int callback, String result) {
        WeakReference<TournamentResults> weakActivity = new WeakReference<TournamentResults>(TournamentResults.this);
        // validateJSON runs before the callback code is checked, so every response passes through
        // it whatever request it answers.
        JSONObject json = WebInterface.validateJSON(weakActivity.get(), result);
        if (callback == ASYNC_GET_TOURNAMENT_RESULTS) {

            // A missing or non-1 success flag leaves the screen as created: the stat fields keep
            // their layout text and no adapter is set.
            if (json.optInt("success", 0) == 1) {

                String totalCorrectAnswers = json.optString("totalCorrectAnswers");
                String totalTime = json.optString("totalTime");
                String score = json.optString("score");
                String ranking = json.optString("ranking");

                // The data views are looked up by id again rather than kept from onCreate;
                // optString turns an absent key into empty text, so a missing field shows blank.
                TextView tournamentCorrectAnswersData = (TextView) findViewById(R.id.tournamentCorrectAnswersData);
                TextView tournamentAnsweredInData = (TextView) findViewById(R.id.tournamentAnsweredInData);
                TextView tournamentCurrentRankingData = (TextView) findViewById(R.id.tournamentCurrentRankingData);

                // load all player's info
                tournamentCorrectAnswersData.setText(totalCorrectAnswers);
                tournamentAnsweredInData.setText(totalTime);
                tournamentCurrentRankingData.setText(ranking);

                // load leaderboard
                JSONArray jsonArrlb = json.optJSONArray("leaderboard");
                // Passing the field back in lets a repeat response reuse the same list object
                // instead of allocating a new one.
                tournamentLeaderboard = fillTopPlayersArray(tournamentLeaderboard, jsonArrlb, false);
                loadBottomTopPlayers(tournamentLeaderboard, R.id.listLeaderboard);
            }
        }
    }

    // method which fills a list view with data
    private void loadBottomTopPlayers(List<TournamentResultsRow> rl, int listViewId){

        // A null or empty leaderboard leaves the list and the background height untouched.
        if (rl!=null && rl.size() > 0) {
            ListView listView = (ListView) findViewById(listViewId);
            listView.setFocusable(false);
            // The adapter gets the application context for inflating and fonts, and this activity
            // for launching the player screen from an avatar tap.
            listView.setAdapter(new TournamentResultsAdapter(getApplicationContext(), TournamentResults.this, rl));

            //set the height of listview to full scroll view height
            ImageView top50background = (ImageView) findViewById(R.id.top50background);
            // Measures the full list height so the background image grows to cover every row.
            int height = Tools.getListViewSizeWithCaching(listView, "ss11");
            top50background.setMinimumHeight(height);
        }
    }

    // fill ArrayList with list's info (needed to fill the list view adapter)
    private List<TournamentResultsRow> fillTopPlayersArray (List<TournamentResultsRow> rl, JSONArray jsonArr, boolean showAll) {

        // Reuses the caller's list when one is given, keeping its identity; otherwise starts a new
        // one.
        if (rl==null) {
            rl = new ArrayList<TournamentResultsRow>();
        } else {
            rl.clear();
        }

        for(int i=0; i < jsonArr.length(); i++) {

            // optJSONObject gives null for entries that are not objects, and those are skipped, so
            // the result can be shorter than the array; no size cap is applied here.
            JSONObject j = jsonArr.optJSONObject(i);

            if (j != null) {
                // The badge defaults to 0 when key b is absent; keys u, r, pts and a fall back to
                // the optString and optInt defaults.
                int avatarBadge=j.optInt("b",0);
                rl.add(new TournamentResultsRow(tournamentId, j.optString("u"), j.optString("r"), ""+j.optString("pts"), j.optInt("a"), avatarBadge));
            }
        }

        return rl;
    }

    /**
     * Second callback form of AsyncApiCallOnTaskCompleted; this screen does nothing with it.
     */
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
        // Analytics start and stop are reported in onStart and onStop so they pair with the
        // activity becoming visible and hidden.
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
        // Before ECLAIR the framework does not route the back key to onBackPressed, so it is
        // called here for a first, non-repeated press; the event still goes on to super.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale saved in LocalStorage so this activity's
        // resources resolve in that language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, new Locale(LocalStorage.getLocale())));
    }

    @Override
    public void onBackPressed() {
        // Same navigation as defaultBackButton: click sound, TournamentInfo with the same id,
        // slide-in animation, then finish.
        Sounds.buttonClick();
        Intent intent = new Intent(TournamentResults.this, TournamentInfo.class);
        intent.putExtra("tournamentId",tournamentId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left,R.anim.fadeout2);
        finish();
    }
}
