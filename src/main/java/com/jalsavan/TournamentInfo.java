/*
 * Shows one tournament's details, fetched from the server for the id passed in the launching
 * intent. It lets the player join, continue or view results, depending on the round value in the
 * reply. onCreate styles the labels and starts an info request. onTaskCompleted handles both that
 * reply and the reply to a later initiate request, telling them apart by the state code given to
 * AsyncApiCall. The info reply fills the text views, starts an image download, sets up the terms
 * checkbox and play button for the round, and installs listeners that read the round, tournamentId
 * and numberOfQuestions fields it just set. The view field records whether the info layout or the
 * terms web view is showing, so back either returns to the list or swaps back to the info.
 */
package com.jalsavan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TournamentInfo extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {

    /**
     * Cleared in onCreate, onStart and onResume and set in onPause, onStop and onDestroy, so it
     * tracks whether the screen is in the foreground.
     */
    private boolean aSyncKilled = false;

    /**
     * First read from the intent extra (0 when absent), then overwritten from the info reply;
     * later screens receive it as a String extra.
     */
    private int tournamentId;
    /**
     * Top-level "round" from the info reply; it decides which controls are visible and what
     * tapping play does.
     */
    private int round;
    private int numberOfQuestions;
    /**
     * State codes are echoed back to onTaskCompleted to tell the two replies apart, so the two
     * values must differ.
     */
    private int ASYNC_GET_TOURNAMENT_INFO = 0;
    private int ASYNC_INITIATE_TOURNAMENT = 1;
    /**
     * Loaded into the web view when the terms text is tapped.
     */
    private String termsLink;
    /**
     * 0 means the info layout is showing and 1 means the terms web view is showing; onBackPressed
     * branches on it.
     */
    private int view = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before doAfterSetContentView and before any findViewById call
        // below, or those lookups find nothing.
        setContentView(R.layout.activity_tournament_info);

        aSyncKilled = false;

        doAfterSetContentView();

        // defaultBackButton is a field initialised at construction, so it already holds its
        // listener when onCreate runs.
        Tools.fixTopLayout(findViewById(R.id.topLayout), defaultBackButton, null, getClass().getSimpleName());

        Intent intent = getIntent();
        // Falls back to 0 when the extra is missing; that value still goes into the request below.
        tournamentId = intent.getIntExtra("tournamentId", 0);

        Typeface fontMedium = Fonts.returnFont(this, "fonts/roboto_medium.ttf");
        Typeface fontBold = Fonts.returnFont(this, "fonts/roboto_bold.ttf");

        TextView tournamentName = (TextView) findViewById(R.id.tournamentName);
        TextView entryFee = (TextView) findViewById(R.id.tournamentEntryFee);
        TextView players = (TextView) findViewById(R.id.tournamentPlayers);
        TextView prize = (TextView) findViewById(R.id.tournamentPrize);
        TextView winners = (TextView) findViewById(R.id.tournamentWinners);
        TextView questions = (TextView) findViewById(R.id.tournamentNumberOfQuestions);
        TextView entryFeeData = (TextView) findViewById(R.id.tournamentEntryFeeData);
        TextView playersData = (TextView) findViewById(R.id.tournamentPlayersData);
        TextView prizeData = (TextView) findViewById(R.id.tournamentPrizeData);
        TextView winnersData = (TextView) findViewById(R.id.tournamentWinnersData);
        TextView questionsData = (TextView) findViewById(R.id.tournamentNumberOfQuestionsData);
        TextView starts = (TextView) findViewById(R.id.tournamentStarts);
        TextView startsData = (TextView) findViewById(R.id.tournamentStartsData);
        TextView ends = (TextView) findViewById(R.id.tournamentEnds);
        TextView endsData = (TextView) findViewById(R.id.tournamentEndsData);
        TextView terms = (TextView) findViewById(R.id.terms);
        TextView termsOtherText = (TextView) findViewById(R.id.termsOtherText);

        tournamentName.setTypeface(fontBold);
        entryFee.setTypeface(fontBold);
        players.setTypeface(fontBold);
        prize.setTypeface(fontBold);
        winners.setTypeface(fontBold);
        questions.setTypeface(fontBold);
        entryFeeData.setTypeface(fontMedium);
        playersData.setTypeface(fontMedium);
        prizeData.setTypeface(fontMedium);
        winnersData.setTypeface(fontMedium);
        questionsData.setTypeface(fontMedium);
        starts.setTypeface(fontBold);
        startsData.setTypeface(fontMedium);
        ends.setTypeface(fontBold);
        endsData.setTypeface(fontMedium);
        terms.setTypeface(fontMedium);
        termsOtherText.setTypeface(fontMedium);

        // The reply comes back through onTaskCompleted(int, String) with state
        // ASYNC_GET_TOURNAMENT_INFO.
        new AsyncApiCall(ASYNC_GET_TOURNAMENT_INFO, this, true).execute(WebApi.getTournamentInfo(tournamentId));
    }

    @Override
    public void onTaskCompleted(int state, Bundle bundle, String response) {
    }

    @Override
    public void onTaskCompleted(int state, String response) {
        // The reference is read at once while this method still holds the activity, so get()
        // returns the activity itself.
        WeakReference<Context> contextWeakRef = new WeakReference<>(this);

        JSONObject jsonObj = WebInterface.validateJSON(contextWeakRef.get(), response);

        if (state == ASYNC_GET_TOURNAMENT_INFO) {
            // optInt with default 0 treats a missing or non-numeric "success" as failure, which
            // leaves the screen as it was.
            if (jsonObj.optInt("success", 0) == 1) {
                JSONObject jsonTournamentInfo = jsonObj.optJSONObject("tournamentInfo");
                // Plain optInt yields 0 when "round" is absent, and 0 falls into the final else
                // below, the in-progress case.
                round = jsonObj.optInt("round");

                String tournamentName = null;
                String entryFee = null;
                String prize = null;
                String players = null;
                String winners = null;
                String dateStart = null;
                String dateEnd = null;
                // Fields are reset before parsing, so a stale intent id or earlier value never
                // survives a partial parse.
                tournamentId = 0;
                numberOfQuestions = 0;
                termsLink = null;
                String imageLocation = null;

                // Each get call throws on a missing key and ends the reads in this order. For
                // example, if "prize" is missing, the name, id, question count and entry fee are
                // set, while prize onward stays null, which also skips the image download.
                try {
                    tournamentName = jsonTournamentInfo.getString("tournamentName");
                    tournamentId = jsonTournamentInfo.getInt("id");
                    numberOfQuestions = jsonTournamentInfo.getInt("numberOfQuestions");
                    entryFee = jsonTournamentInfo.getString("entryFee");
                    prize = jsonTournamentInfo.getString("prize");
                    players = jsonTournamentInfo.getString("players");
                    winners = jsonTournamentInfo.getString("winners");
                    termsLink = jsonTournamentInfo.getString("termsLink");
                    imageLocation = jsonTournamentInfo.getString("imageLocation");
                    dateStart = jsonTournamentInfo.getString("dateStart");
                    dateEnd = jsonTournamentInfo.getString("dateEnd");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TextView name = (TextView) findViewById(R.id.tournamentName);
                TextView entryFeeText = (TextView) findViewById(R.id.tournamentEntryFeeData);
                TextView playersText = (TextView) findViewById(R.id.tournamentPlayersData);
                TextView prizeText = (TextView) findViewById(R.id.tournamentPrizeData);
                TextView winnersText = (TextView) findViewById(R.id.tournamentWinnersData);
                TextView numberOfQuestionsText = (TextView) findViewById(R.id.tournamentNumberOfQuestionsData);
                TextView startsDataText = (TextView) findViewById(R.id.tournamentStartsData);
                TextView endsDataText = (TextView) findViewById(R.id.tournamentEndsData);

                name.setText(tournamentName);
                entryFeeText.setText(entryFee);
                playersText.setText(players);
                prizeText.setText(prize);
                winnersText.setText(winners);
                // String.valueOf makes this the CharSequence overload; setText(int) would treat
                // the count as a string resource id.
                numberOfQuestionsText.setText(String.valueOf(numberOfQuestions));
                startsDataText.setText(dateStart);
                endsDataText.setText(dateEnd);

                ImageView imageView = (ImageView) findViewById(R.id.advertisingImage);
                // Skips the download when parsing stopped before imageLocation or the server sent
                // an empty string.
                if (imageLocation != null && !imageLocation.equals("")) {
                    new DownloadImageTask(imageView).execute(imageLocation);
                }

                final TextView terms = (TextView) findViewById(R.id.terms);
                final TextView termsOtherText = (TextView) findViewById(R.id.termsOtherText);
                final ImageView play = (ImageView) findViewById(R.id.play);
                final CheckBox termsCheck = (CheckBox) findViewById(R.id.termsCheck);

                // Round 1 keeps the layout's defaults, with the checkbox and terms link showing,
                // so the player must accept the terms before play works.
                if (round == 1) {
                    // round 1 - player hasn't started tournament
                } else if (round == -1) {
                    // -1 tournament has ended so we display the results
                    termsCheck.setVisibility(View.GONE);
                    play.setImageResource(R.drawable.ss99_button_go_middle_state);
                    terms.setVisibility(View.GONE);
                    termsOtherText.setVisibility(View.VISIBLE);
                    termsOtherText.setText(getResources().getString(R.string.tournament_info_results));
                } else if (round == -2) {
                    // -2 the player is wating for other players to complete a round
                    termsCheck.setVisibility(View.GONE);
                    play.setVisibility(View.GONE);
                    terms.setVisibility(View.GONE);
                    termsOtherText.setVisibility(View.VISIBLE);
                    termsOtherText.setText(getResources().getString(R.string.tournament_info_please_wait));
                } else {
                    // any other round - player has already started the tournament so they don't need to check the terms box
                    termsCheck.setVisibility(View.GONE);
                    play.setImageResource(R.drawable.ss99_button_go_middle_state);
                    terms.setVisibility(View.GONE);
                    termsOtherText.setVisibility(View.VISIBLE);
                    termsOtherText.setText(getResources().getString(R.string.tournament_info_play));
                }

                // In every round other than 1 the terms view is GONE, so only round 1 can reach
                // this listener.
                terms.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ScrollView sv = (ScrollView) findViewById(R.id.ScrollView);

                        Sounds.buttonClick();

                        // Scrolling to the top first makes the web view start at the top of the
                        // screen instead of at the old scroll offset.
                        sv.scrollTo(0, 0);

                        LinearLayout infoLayout = (LinearLayout) findViewById(R.id.view1);
                        WebView termsWebView = (WebView) findViewById(R.id.view_web);

                        infoLayout.setVisibility(View.GONE);
                        termsWebView.setVisibility(View.VISIBLE);
                        termsWebView.loadUrl(termsLink);

                        // The qualified this sets the activity's field rather than a member of the
                        // anonymous listener; onBackPressed then restores the info layout.
                        TournamentInfo.this.view = 1;
                    }
                });

                termsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Sounds.buttonClick();
                        // Ticking shows the active play image and unticking shows the pushed one;
                        // in round -2 the pushed image is always used.
                        if (round == -2) {
                            play.setImageResource(R.drawable.ss99_button_go_middle_pushed);
                        } else {
                            if (isChecked) {
                                play.setImageResource(R.drawable.ss99_button_go_middle_state);
                            } else {
                                play.setImageResource(R.drawable.ss99_button_go_middle_pushed);
                            }
                        }
                    }
                });

                play.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // In round -2 the play button is GONE, so this branch is not expected to
                        // fire and does nothing.
                        if (round == -2) {
                            // player is waiting for other players to complete the round
                        } else if (round == -1) {
                            // player is viewing the results
                            Sounds.buttonClick();
                            Intent intent = new Intent(TournamentInfo.this, TournamentResults.class);
                            // The id is passed as a String extra, not an int.
                            intent.putExtra("tournamentId", String.valueOf(tournamentId));
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
                            finish();
                        } else if (round == 1) {
                            // player hasn't started round 1 so we check if they want to start
                            if (termsCheck.isChecked()) {
                                Sounds.buttonClick();
                                // The reply returns to onTaskCompleted with state
                                // ASYNC_INITIATE_TOURNAMENT.
                                new AsyncApiCall(ASYNC_INITIATE_TOURNAMENT, TournamentInfo.this, true).execute(WebApi.getInitiateTournament(tournamentId));
                            }
                        } else {
                            // player is in the middle of the tournament and continues the tournament
                            Sounds.buttonClick();
                            Intent intent = new Intent(TournamentInfo.this, TournamentQuestion.class);
                            intent.putExtra("tournamentId", String.valueOf(tournamentId));
                            intent.putExtra("round", String.valueOf(round));
                            intent.putExtra("numberOfQuestions", String.valueOf(numberOfQuestions));
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
                            finish();
                        }
                    }
                });

            }
        } else if (state == ASYNC_INITIATE_TOURNAMENT) {
            // On failure nothing happens and the player stays on this screen.
            if (jsonObj.optInt("success", 0) == 1) {
                // start the tournament
                Intent intent = new Intent(TournamentInfo.this, TournamentQuestion.class);
                intent.putExtra("tournamentId", String.valueOf(tournamentId));
                // The round is fixed at 1 because the tournament was just started; the id and
                // question count come from the earlier info reply.
                intent.putExtra("round", String.valueOf(1));
                intent.putExtra("numberOfQuestions", String.valueOf(numberOfQuestions));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
                finish();
            }
        }
    }

    /**
     * Same behaviour as onBackPressed when the info view is showing: click sound, open the list,
     * slide left, close this screen.
     */
    final View.OnClickListener defaultBackButton = new View.OnClickListener() {
        public void onClick(View v) {
            Sounds.buttonClick();

            Intent intent = new Intent(TournamentInfo.this, TournamentsList.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
            finish();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        aSyncKilled = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with reportActivityStop in onStop so analytics counts the time this screen is
        // visible.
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

    /**
     * Fetches and decodes an image from a URL off the main thread, then sets it on the given view
     * on the UI thread in onPostExecute.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used; any others passed to execute are ignored.
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                URL url = new URL(urldisplay);
                InputStream in = url.openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before API level 5 (ECLAIR) the framework does not call onBackPressed, so the back key
        // is routed to it by hand; the super call still runs afterwards.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored locale so resources and strings resolve in the
        // player's chosen language from the start.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, new Locale(LocalStorage.getLocale())));
    }

    /**
     * The info view leaves for the tournament list; the terms view only swaps back to the info
     * layout without leaving.
     */
    public void onBackPressed() {
        if (view == 0) {    // tournament info view
            Sounds.buttonClick();

            Intent intent = new Intent(this, TournamentsList.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
            finish();
        } else {    // terms and conditions view
            ScrollView sv = (ScrollView) findViewById(R.id.ScrollView);
            // Resets the scroll so the info layout shows from its top.
            sv.scrollTo(0, 0);

            LinearLayout infoLayout = (LinearLayout) findViewById(R.id.view1);
            WebView termsWebView = (WebView) findViewById(R.id.view_web);

            infoLayout.setVisibility(View.VISIBLE);
            termsWebView.setVisibility(View.GONE);

            // Reset so the next back press leaves for the list.
            view = 0;
        }
    }

}
