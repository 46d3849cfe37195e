/*
 * Shows the player's statistics screen: own points, level, rank and game counts, a list of ranks
 * and levels, four top-player leaderboards (day, week, new questions, all time), per-category
 * results, results against opponents, and challenges. All panels share one layout (layout_1 to
 * layout_7) and are swapped by visibility. The `view` field records whether a sub-panel is open,
 * so that back returns to the main panel instead of leaving. Data is requested with AsyncApiCall,
 * and each result comes back to onTaskCompleted, which picks a branch by the integer request id.
 * Leaderboard lists are kept in fields and reused until they are older than KILL_MILLISECONDS.
 * onCreate first draws cached statistics, and onResume then fetches fresh ones once. Lifecycle
 * callbacks set aSyncKilled, so results that arrive while the activity is paused, stopped or
 * destroyed are ignored.
 */
package com.jalsavan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalsavan.util.CustomAlertDialog;
import com.jalsavan.util.TransparentTouchListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SS11StatisticActivity extends ActivityJalsaVan implements AdapterView.OnItemClickListener, AsyncApiCallOnTaskCompleted
{
    /**
     * Maximum age of a loaded leaderboard: 120 * 1000 = 120000 ms, two minutes. For example, if a
     * list was loaded at t=0 and its tab is pressed again at t=150000, then 150000 > 120000, so
     * the list is nulled and fetched again; at t=60000 the kept list is shown.
     */
    private int KILL_MILLISECONDS    = 120 * 1000;
    /**
     * Row lists behind the ListViews. onItemClick reads the row at the clicked position from these
     * lists, so each must match the adapter currently set on its ListView.
     */
    private List<SS11ListItemOppoStatsRow>         SS11ListItemOppoStatsRows;
    private List<SS11ListItemChallengesRow>        SS11ListItemChallengesRows;
    private List<SS11ListItemTop50Row>             SS11ListItemDaysTop100Rows;
    private List<SS11ListItemTop50Row>             SS11ListItemWeekTop100Rows;
    private List<SS11ListItemTop50Row>             SS11ListItemQuestionsTop100Rows;
    private List<SS11ListItemTop50Row>             SS11ListItemAllTimeTop100Rows;
    private List<SS11ListItemRanksLevelsRow>SS11ListItemRanksLevelsRows;
    private WeakReference<Activity>         weakActivity;
    /**
     * Time of the last successful load of each leaderboard, in epoch milliseconds. Zero means
     * never loaded, and the `> 0` guard in the tab handlers then skips the age check; such a list
     * is fetched only because it is still null.
     */
    private long                            listItemAllTimeTime = 0;
    private long                            listItemWeekTime    = 0;
    private long                            listItemDaysTime    = 0;
    private long                            listItemQuestionsTime = 0;
    /**
     * 0 while the main panel is shown, 1 while any sub-panel is open; onBackPressed branches on
     * it.
     */
    private int                             view                = 0;
    /**
     * Player level, 1 until data arrives. It is passed to the ranks adapter, and loadStatistics
     * rebuilds that adapter only when the level changes.
     */
    private int                             ownLevel            = 1;
    /**
     * Set by onPause, onStop and onDestroy, and cleared by onStart and onResume. While it is true,
     * onTaskCompleted discards every response.
     */
    private boolean                         aSyncKilled         = false;
    /**
     * Makes onResume fetch the main statistics only on the first resume, not each time the screen
     * returns to the foreground.
     */
    private boolean                         firstTimeLoad       = true;
    /**
     * Set when the player confirms a game against someone; the start-game response reads it to
     * record the opponent with the new game id.
     */
    private String                          newGameUsername     = "";
    /**
     * Request ids passed to AsyncApiCall and returned as `id` to onTaskCompleted. They must stay
     * distinct, or one response would be handled by another branch.
     */
    private int ASyncGetStatistics = 0;
    private int ASyncStartNewGameAgainstPlayer = 1;
    private int ASyncGetWeekStatistics = 2;
    private int ASyncGetQuestionsStatistics = 3;
    private int ASyncGetAllTimeStatistics = 4;
    private int ASyncGetCategoriesStats = 5;
    private int ASyncGetStatsOpponents = 6;
    private int ASyncGetChallenges = 7;
    /**
     * Leaderboard tab states. The starting state, STATE_DAY, matches the day list that
     * loadStatistics fills. Each tab handler returns early when its own state is already current.
     */
    private int STATE_ALLTIME = 1;
    private int STATE_WEEK = 2;
    private int STATE_QUESTIONS = 3;
    private int STATE_DAY = 4;
    private int buttonState = STATE_DAY;
    /**
     * Footer text of each leaderboard, restored when a tab shows a kept list without fetching
     * again: 1 day, 2 week, 3 all time, 4 new questions.
     */
    private String additionalText1 = "";
    private String additionalText2 = "";
    private String additionalText3 = "";
    private String additionalText4 = "";
    /**
     * Simple class name, set in onCreate and used as a key for Tools.fixTopLayout; sub-panels pass
     * it with the suffix "NoChallenges".
     */
    private String className = "";
    private FirebaseAnalytics mFirebaseAnalytics;
    
    /**
     * Clears aSyncKilled, so that responses arriving after a restart are applied again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        aSyncKilled = false;
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    
    /**
     * Wraps the base context in the locale code stored in LocalStorage, so that resources and
     * strings of this activity resolve in that locale.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        Locale locale = new Locale(LocalStorage.getLocale());
        super.attachBaseContext(MyContextWrapper.wrap(base, locale));
    }
    
    /**
     * Sets aSyncKilled before the activity goes out of view, so that late responses do not touch
     * its views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        aSyncKilled = true;
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    
    /**
     * Marks responses as ignored, then drops three leaderboard lists and the ranks list before the
     * views are released.
     */
    @Override
    protected void onDestroy()
    {
        aSyncKilled = true;
        SS11ListItemAllTimeTop100Rows = null;
        SS11ListItemWeekTop100Rows = null;
        SS11ListItemQuestionsTop100Rows = null;
        SS11ListItemRanksLevelsRows = null;
        
        Tools.unbindDrawables(findViewById(R.id.ss11_root));
        System.gc();
        super.onDestroy();
    }
    
    /**
     * Returns from any sub-panel to the main panel. It shows layouts 1 to 3, hides layouts 4 to 7,
     * and empties the category rows in layout_5x. It then restores the top bar with the default
     * back button and the challenges button, and resets `view` to 0, so the next back leaves the
     * screen.
     */
    private void alternativeBackPressed()
    {
        Sounds.buttonClick();

        RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.layout_1);
        LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout_2);
        RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.layout_3);
        RelativeLayout layout4 = (RelativeLayout) findViewById(R.id.layout_4);
        LinearLayout layout5 = (LinearLayout) findViewById(R.id.layout_5);
        LinearLayout layout6 = (LinearLayout) findViewById(R.id.layout_6);
        RelativeLayout layout7 = (RelativeLayout) findViewById(R.id.layout_7);
        layout1.setVisibility(View.VISIBLE);
        layout2.setVisibility(View.VISIBLE);
        layout3.setVisibility(View.VISIBLE);
        layout4.setVisibility(View.GONE);
        layout5.setVisibility(View.GONE);
        layout6.setVisibility(View.GONE);
        layout7.setVisibility(View.GONE);
        LinearLayout layout5x = (LinearLayout) findViewById(R.id.layout_5x);
        // The category panel is filled by inflating rows into layout_5x, so it is cleared here and
        // a stale table is not left behind.
        layout5x.removeAllViews();
    		
        Tools.fixTopLayout(findViewById(R.id.topLayout), defaultBackButton, challengesButton, className);
        view = 0;
    }
    
    /**
     * Shows only the challenges panel (layout_6). It is called from the challenges response after
     * the list is filled, so the panel opens with its data in place.
     */
    private void challengesPressed()
    {
        Sounds.buttonClick();

        RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.layout_1);
        LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout_2);
        RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.layout_3);
        RelativeLayout layout4 = (RelativeLayout) findViewById(R.id.layout_4);
        LinearLayout layout5 = (LinearLayout) findViewById(R.id.layout_5);
        LinearLayout layout6 = (LinearLayout) findViewById(R.id.layout_6);
        RelativeLayout layout7 = (RelativeLayout) findViewById(R.id.layout_7);
        layout1.setVisibility(View.GONE);
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);
        layout4.setVisibility(View.GONE);
        layout5.setVisibility(View.GONE);
        layout6.setVisibility(View.VISIBLE);
        layout7.setVisibility(View.GONE);
        LinearLayout layout5x = (LinearLayout) findViewById(R.id.layout_5x);
        layout5x.removeAllViews();
    		
        // Sub-panels get a top bar whose back button returns to the main panel and that has no
        // challenges button; `view` = 1 makes the hardware back key do the same.
        Tools.fixTopLayout(findViewById(R.id.topLayout), alternativeBackButton, null, className + "NoChallenges");
        view = 1;
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Sets up the layout and listeners, draws cached statistics at once, and opens a panel
        // named by the "specificPage" intent extra; fresh data is requested later in onResume.
        super.onCreate(savedInstanceState);
        weakActivity = new WeakReference<Activity>(this);
        aSyncKilled = false;
        
        setContentView(R.layout.ss11_statistics);
        doAfterSetContentView();
        
        // className must be set before fixTopLayout, which receives it as its key.
        className = this.getClass().getSimpleName();
        Tools.fixTopLayout(findViewById(R.id.topLayout), defaultBackButton, challengesButton, className);
        
        // On API 11 and later, the leaderboard background image gets a different drawable.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	ImageView top50backgroundX = (ImageView)findViewById(R.id.top50background);
        	top50backgroundX.setBackgroundResource(R.drawable.ss11_blue_area_bottom2);
        }
        
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "SS11", null);
        
        // Builds one row per entry of R.array.ranks. The first and third constructor arguments
        // both get the 1-based position and the second gets the array value as text; for example,
        // i = 2 gives (3, String.valueOf(ranks[2]), 3).
        SS11ListItemRanksLevelsRows = new ArrayList<SS11ListItemRanksLevelsRow>();
        int ranks[] = getResources().getIntArray(R.array.ranks);
        for (int i = 0; i < ranks.length; i++) {
        	SS11ListItemRanksLevelsRow l = new SS11ListItemRanksLevelsRow((i + 1), String.valueOf(ranks[i]), (i + 1));
        	SS11ListItemRanksLevelsRows.add(l);
        }
        
        ListView listRanksLevels = (ListView) findViewById(R.id.listRanksLevels);
        // ownLevel is still 1 at this point; loadStatistics below replaces the adapter if the
        // cached data holds another level.
        listRanksLevels.setAdapter(new SS11ListItemRanksLevelsAdapter(getApplicationContext(), SS11ListItemRanksLevelsRows, ownLevel));
				
        // Set data
        JSONObject localData = Cache.getStatistics();
        // newStats = false, so at most the first 12 cached top players are shown until the fresh
        // response arrives.
        loadStatistics(localData, false);
        
        Typeface font = Fonts.returnFont(getApplicationContext(), "fonts/roboto_bold.ttf");
        ((TextView) findViewById(R.id.points)).setTypeface(font);
        ((TextView) findViewById(R.id.level)).setTypeface(font);
        
		// font2 (black) is applied only to the level label; every other label here uses the bold
		// font.
		Typeface font2 = Fonts.returnFont(this, "fonts/roboto_black.ttf");
        ((TextView) findViewById(R.id.textView7)).setTypeface(font);
        ((TextView) findViewById(R.id.textView8)).setTypeface(font);
        ((TextView) findViewById(R.id.textView3)).setTypeface(font);
        ((TextView) findViewById(R.id.ss11_level)).setTypeface(font2);
        ((TextView) findViewById(R.id.textView6)).setTypeface(font);
        ((TextView) findViewById(R.id.ss11_pointsTop)).setTypeface(font);
        ((TextView) findViewById(R.id.ss11_rank)).setTypeface(font);
        ((TextView) findViewById(R.id.ss11_rank_number)).setTypeface(font);
        ((TextView) findViewById(R.id.TextView01)).setTypeface(font);
        ((TextView) findViewById(R.id.textView1)).setTypeface(font);
        ((TextView) findViewById(R.id.TextView02)).setTypeface(font);
        ((TextView) findViewById(R.id.textView5)).setTypeface(font);
        // final, so the tab handlers below can set the footer of the leaderboard they show.
        final TextView additionalText = ((TextView) findViewById(R.id.additionalText));
        additionalText.setTypeface(font);
        
        // Tapping the blue area opens the ranks and levels panel (layout_4); no request is made,
        // because that list is built locally in onCreate.
        ImageView ss11_bluearea = (ImageView) findViewById(R.id.ss11_bluearea);
        ss11_bluearea.setOnClickListener(new View.OnClickListener()
	    {
		    @Override
			public void onClick(View v)
		    {
		        Sounds.buttonClick();
		
		        RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.layout_1);
		        LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout_2);
		        RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.layout_3);
		        RelativeLayout layout4 = (RelativeLayout) findViewById(R.id.layout_4);
		        LinearLayout layout5 = (LinearLayout) findViewById(R.id.layout_5);
		        layout1.setVisibility(View.GONE);
		        layout2.setVisibility(View.GONE);
		        layout3.setVisibility(View.GONE);
		        layout4.setVisibility(View.VISIBLE);
		        layout5.setVisibility(View.GONE);
		    		
		        Tools.fixTopLayout(findViewById(R.id.topLayout), alternativeBackButton, null, className + "NoChallenges");
		        view = 1;
			}
	    });
        
        // Opens the categories panel first and then requests category statistics; the rows are
        // added to layout_5x when the ASyncGetCategoriesStats response arrives.
        final ImageView ss11_button_categories = (ImageView) findViewById(R.id.ss11_button_categories);
        ss11_button_categories.setOnTouchListener(new TransparentTouchListener());
        ss11_button_categories.setOnClickListener(new View.OnClickListener()
	    {
		    @Override
			public void onClick(View v)
		    {
		        Sounds.buttonClick();
		
		        RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.layout_1);
		        LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout_2);
		        RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.layout_3);
		        RelativeLayout layout4 = (RelativeLayout) findViewById(R.id.layout_4);
		        LinearLayout layout5 = (LinearLayout) findViewById(R.id.layout_5);
		        LinearLayout layout6 = (LinearLayout) findViewById(R.id.layout_6);
		        layout1.setVisibility(View.GONE);
		        layout2.setVisibility(View.GONE);
		        layout3.setVisibility(View.GONE);
		        layout4.setVisibility(View.GONE);
		        layout5.setVisibility(View.VISIBLE);
		        layout6.setVisibility(View.GONE);
		    		
		        Tools.fixTopLayout(findViewById(R.id.topLayout), alternativeBackButton, null, className + "NoChallenges");
		        view = 1;
		        
		        new AsyncApiCall(ASyncGetCategoriesStats, SS11StatisticActivity.this, true, getString(R.string.progress_statistics)).execute(WebApi.getStatsCategories());
			}
	    });
        
        // Opens the opponents panel (layout_7) first and then requests opponent statistics, which
        // fill listOppoStats on arrival.
        final ImageView ss11_button_opponents = (ImageView) findViewById(R.id.ss11_button_againstothers);
        ss11_button_opponents.setOnTouchListener(new TransparentTouchListener());
        ss11_button_opponents.setOnClickListener(new View.OnClickListener()
	    {
		    @Override
			public void onClick(View v)
		    {
		        Sounds.buttonClick();
		
		        RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.layout_1);
		        LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout_2);
		        RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.layout_3);
		        RelativeLayout layout4 = (RelativeLayout) findViewById(R.id.layout_4);
		        LinearLayout layout5 = (LinearLayout) findViewById(R.id.layout_5);
		        LinearLayout layout6 = (LinearLayout) findViewById(R.id.layout_6);
		        RelativeLayout layout7 = (RelativeLayout) findViewById(R.id.layout_7);
		        layout1.setVisibility(View.GONE);
		        layout2.setVisibility(View.GONE);
		        layout3.setVisibility(View.GONE);
		        layout4.setVisibility(View.GONE);
		        layout5.setVisibility(View.GONE);
		        layout6.setVisibility(View.GONE);
		        layout7.setVisibility(View.VISIBLE);
		        LinearLayout layout5x = (LinearLayout) findViewById(R.id.layout_5x);
		        layout5x.removeAllViews();
		    		
		        Tools.fixTopLayout(findViewById(R.id.topLayout), alternativeBackButton, null, className + "NoChallenges");
		        view = 1;
		        
		        new AsyncApiCall(ASyncGetStatsOpponents, SS11StatisticActivity.this, true, getString(R.string.progress_statistics)).execute(WebApi.getStatsOpponents());
			}
	    });
        
        // Bar whose background drawable marks the active leaderboard tab.
        final LinearLayout topPlayersSelection = (LinearLayout) findViewById(R.id.layoutPlayerSelection);
        
        // Buttons
        final Button buttonAllTime = (Button) findViewById(R.id.buttonAlltime);
        buttonAllTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Pressing the tab that is already active does nothing: no sound, no refetch.
                if (buttonState == STATE_ALLTIME) return;
                Sounds.buttonClick();
                buttonState = STATE_ALLTIME;
                topPlayersSelection.setBackgroundResource(R.drawable.ss11_yellow_bar_top100_alltime_active);
                long currentTime = System.currentTimeMillis();
                // The list is treated as stale when it is older than KILL_MILLISECONDS; nulling it
                // forces the fetch below.
                if (listItemAllTimeTime > 0 && currentTime - listItemAllTimeTime > KILL_MILLISECONDS) {
                	L.debug("bla1");
                	SS11ListItemAllTimeTop100Rows = null; // needs to update
                }
                // A missing or empty list is fetched, and the response branch then shows it and
                // sets the footer. Otherwise the kept list and its saved footer are shown at once.
                if (SS11ListItemAllTimeTop100Rows == null || SS11ListItemAllTimeTop100Rows.size() <= 0) {
                	L.debug("bla3");
                	new AsyncApiCall(ASyncGetAllTimeStatistics, SS11StatisticActivity.this, true, getString(R.string.progress_statistics)).execute(WebApi.getStatsAllTime());
                } else {
                	L.debug("bla2");
                	hideShowListView(R.id.listTopPlayers3);
                	additionalText.setText(additionalText3);
                }
            }
        });
        
        final Button weeksButton = (Button) findViewById(R.id.buttonWeeks);
        weeksButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The same flow as the all-time tab, using the week list, its timestamp and
                // listTopPlayers2.
                if (buttonState == STATE_WEEK) return;
                Sounds.buttonClick();
                buttonState = STATE_WEEK;
                topPlayersSelection.setBackgroundResource(R.drawable.ss11_yellow_bar_top100_week_active);
                long currentTime = System.currentTimeMillis();
                if (listItemWeekTime > 0 && currentTime - listItemWeekTime > KILL_MILLISECONDS) {
                	SS11ListItemWeekTop100Rows = null; // needs to update
                }
                if (SS11ListItemWeekTop100Rows == null || SS11ListItemWeekTop100Rows.size() <= 0) {
                	new AsyncApiCall(ASyncGetWeekStatistics, SS11StatisticActivity.this, true, getString(R.string.progress_statistics)).execute(WebApi.getStatsWeek());
                } else {
                	hideShowListView(R.id.listTopPlayers2);
                	additionalText.setText(additionalText2);
                }
               }
        });
        
        final Button daysButton = (Button) findViewById(R.id.buttonDays);
        daysButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The same flow for the day list. Its data comes from the main statistics request,
                // so a refetch goes through loadStatistics and also refreshes the player summary.
                if (buttonState == STATE_DAY) return;
                Sounds.buttonClick();
                buttonState = STATE_DAY;
                topPlayersSelection.setBackgroundResource(R.drawable.ss11_yellow_bar_top100_day_active);
                long currentTime = System.currentTimeMillis();
                if (listItemDaysTime > 0 && currentTime - listItemDaysTime > KILL_MILLISECONDS) {
                	SS11ListItemDaysTop100Rows = null; // needs to update
                }
                if (SS11ListItemDaysTop100Rows == null || SS11ListItemDaysTop100Rows.size() <= 0) {
                	new AsyncApiCall(ASyncGetStatistics, SS11StatisticActivity.this, true, getString(R.string.progress_statistics)).execute(WebApi.getStatsMain());
                } else {
                	hideShowListView(R.id.listTopPlayers);
                	additionalText.setText(additionalText1);
                }
            }
        });
        
        final Button questionsButton = (Button) findViewById(R.id.buttonNewQuestions);
        questionsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The same flow for the new-questions list in listTopPlayers4.
                if (buttonState == STATE_QUESTIONS) return;
                Sounds.buttonClick();
                buttonState = STATE_QUESTIONS;
                topPlayersSelection.setBackgroundResource(R.drawable.ss11_yellow_bar_top100_questions_active);
                long currentTime = System.currentTimeMillis();
                if (listItemQuestionsTime > 0 && currentTime - listItemQuestionsTime > KILL_MILLISECONDS) {
                	SS11ListItemQuestionsTop100Rows = null; // needs to update
                }
                if (SS11ListItemQuestionsTop100Rows == null || SS11ListItemQuestionsTop100Rows.size() <= 0) {
                	new AsyncApiCall(ASyncGetQuestionsStatistics, SS11StatisticActivity.this, true, getString(R.string.progress_statistics)).execute(WebApi.getStatsQuestions());
                } else {
                	hideShowListView(R.id.listTopPlayers4);
                	additionalText.setText(additionalText4);
                }
            }
        });
        
        Intent intent = getIntent();
        // Opens a panel named by the intent extra by simulating a click. "daily" changes nothing,
        // because buttonState already equals STATE_DAY and the handler returns early. "challenges"
        // has no button in this body, so it sends the request itself, and challengesPressed opens
        // the panel when the response comes.
        String specificPage = intent.getStringExtra("specificPage");
        if (specificPage != null) {
        	if (specificPage.equals("allTime")) {
	        	buttonAllTime.performClick();
	        } else if (specificPage.equals("daily")) {
	        	daysButton.performClick();
	        } else if (specificPage.equals("week")) {
	        	weeksButton.performClick();
	        } else if (specificPage.equals("questions")) {
	        	questionsButton.performClick();
	        } else if (specificPage.equals("categories")) {
	        	ss11_button_categories.performClick();
	        } else if (specificPage.equals("opponents")) {
				ss11_button_opponents.performClick();
	        } else if (specificPage.equals("challenges")) {
				new AsyncApiCall(ASyncGetChallenges, SS11StatisticActivity.this, true, getString(R.string.progress_statistics)).execute(WebApi.getChallenges());
	        }
        }
    }
    
    /**
     * Clears aSyncKilled, and on the first resume only, requests the main statistics that replace
     * the cached ones drawn in onCreate.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        
        aSyncKilled = false;
        
        if (firstTimeLoad) {
        	new AsyncApiCall(ASyncGetStatistics, SS11StatisticActivity.this, true, getString(R.string.progress_statistics)).execute(WebApi.getStatsMain());
            firstTimeLoad = false;
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        // Responses that arrive while paused are dropped; the lists are not refreshed on the next
        // resume unless a tab is pressed.
        aSyncKilled = true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Before API 5 the platform does not call onBackPressed, so the back key is routed to it
        // here; the event is still passed to super.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Take care of calling this method on earlier versions of the platform where it doesn't exist.
            onBackPressed();
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onBackPressed()
    {
        // On the main panel, back leaves for the games screen; on any sub-panel it only returns to
        // the main panel.
        if (view == 0)
            Tools.goBackGamesActivity(this);
        else
            alternativeBackPressed();
    }
    
    /**
     * Fills the player summary and the day leaderboard from a statistics object. It requires the
     * keys "success", "points" and "games" and the listed fields of "points"; a missing required
     * key throws a JSONException, which is printed and stops the remaining updates, while views
     * set before it keep their new text. With newStats false, the day list is cut to 12 entries.
     */
    private void loadStatistics(JSONObject jobj, boolean newStats)
    {
        try {
            if (newStats) {
                jobj.optString("adid", "0");
            }
            
            String success = jobj.getString("success");
            // Any other value of "success" leaves every view unchanged.
            if (success.equals("1")) {
		    	JSONObject points = jobj.getJSONObject("points");
		    	JSONObject games = jobj.getJSONObject("games");
		    	JSONArray topPlayers = jobj.optJSONArray("topPlayers");
		    	
		    	int ownLevelBefore = ownLevel;
		    	ownLevel = points.optInt("levelInteger", 1);
		    	
		    	// The ranks adapter marks the player's own level, so it is rebuilt only when the
		    	// level changes, for example from 1 to 4.
		    	if (ownLevelBefore != ownLevel) { // redraw
		        	ListView listRanksLevels = (ListView) findViewById(R.id.listRanksLevels);
		    		listRanksLevels.setAdapter(new SS11ListItemRanksLevelsAdapter(getApplicationContext(), SS11ListItemRanksLevelsRows, ownLevel));
		    	}
		    	
		    	TextView textAverage = ((TextView) findViewById(R.id.textView5));
		    	TextView textLevel = (TextView) findViewById(R.id.ss11_level);
		    	TextView textHigh = (TextView) findViewById(R.id.textView6);
		    	TextView textRank = (TextView) findViewById(R.id.ss11_rank);
		    	TextView ss11_pointsTop = (TextView) findViewById(R.id.ss11_pointsTop);
		    	TextView ss11_rank_number = (TextView) findViewById(R.id.ss11_rank_number);
		    	TextView textGames = ((TextView) findViewById(R.id.TextView02));
		    	TextView textWins = ((TextView) findViewById(R.id.textView3));
		    	ss11_pointsTop.setText(points.getString("ratingAlltime"));
		    	textAverage.setText(points.getString("avg"));
		    	textHigh.setText(points.getString("max"));
		    	textLevel.setText("Level: " + points.getString("level"));
		    	String rank = getString(R.string.ss11_rank);
		    	// The rank string holds a "%1" placeholder that becomes the total player count;
		    	// the line then reads "No. " + rankNo + " " + that text.
		    	rank = rank.replace("%1", points.getString("totalPlayers"));
		    	ss11_rank_number.setText("No. " + points.getString("rankNo") + " " + rank);
		    	rank = getString(R.string.ss11_games_next_level);
		    	// optString, so a missing pointsToNextLevel leaves an empty value instead of
		    	// throwing.
		    	textRank.setText(rank + " " + games.optString("pointsToNextLevel", ""));
		    	textGames.setText(games.getString("total"));
		    	textWins.setText(games.getString("wins"));
		    	TextView additionalText = (TextView) findViewById(R.id.additionalText);
		    	String lastUpdate = jobj.optString("additionalText");
                // Saved as the day tab footer, so that switching back to the day tab can restore
                // it without a request.
                additionalText1 = lastUpdate;
		    	additionalText.setText(lastUpdate);

		    	// topPlayers is optional; without it, the day list and its visibility are left as
		    	// they were.
		    	if (topPlayers != null) {
		    		SS11ListItemDaysTop100Rows = fillTopPlayersArray(SS11ListItemDaysTop100Rows, topPlayers, newStats);
		    		loadBottomTopPlayers(SS11ListItemDaysTop100Rows, R.id.listTopPlayers);
		    	}
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sets a new adapter for the given rows on the given ListView, routes its clicks to
     * onItemClick, and makes the leaderboard background at least as tall as the list. It then
     * shows only this list; with a null or empty list it still switches visibility but binds
     * nothing.
     */
    private void loadBottomTopPlayers(List<SS11ListItemTop50Row> ss11ListItemTop50Rows, int listView)
    {
        if (ss11ListItemTop50Rows != null && ss11ListItemTop50Rows.size() > 0) {
        	ListView listTop100 = (ListView) findViewById(listView);
        	listTop100.setFocusable(false);
        	listTop100.setAdapter(new SS11ListItemTop50Adapter(getApplicationContext(), this, ss11ListItemTop50Rows));
        	listTop100.setOnItemClickListener(this);
        	ImageView top50background = (ImageView)findViewById(R.id.top50background);
        	top50background.setMinimumHeight(Tools.getListViewSizeWithCaching(listTop100, "ss11"));
        }
        
        hideShowListView(listView);
    }
    
    /**
     * Refills the given list in place after clearing it, or creates a new one when it is null.
     * Callers must store the returned list, because that is the only reference when one was
     * created.
     */
    private List<SS11ListItemTop50Row> fillTopPlayersArray(List<SS11ListItemTop50Row> ss11ListItemTop50Rows, JSONArray topPlayers, boolean showAll)
    {
    	// fill top players array
        if (ss11ListItemTop50Rows == null){
        	ss11ListItemTop50Rows = new ArrayList<SS11ListItemTop50Row>();
        }else{
        	ss11ListItemTop50Rows.clear();
        }
        // JSON entries that are not objects are skipped but still count as an index. Without
        // showAll the loop breaks after index 11, so at most 12 rows: at i = 11 the row is added,
        // then 11 > 10 ends the loop.
        for (int i = 0; i < topPlayers.length(); i++) {
        	JSONObject json = topPlayers.optJSONObject(i);
        	if (json != null) {
        		// Keys: "u" username, "r" and "pts" as text, "a" as an int defaulting to 0, and
        		// "b" as a badge flag defaulting to 0.
        		int hasBadge = json.optInt("b", 0);
            	SS11ListItemTop50Row t = new SS11ListItemTop50Row(json.optString("u"), json.optString("r"), json.optString("pts"), (json.optInt("a")), hasBadge);
            	ss11ListItemTop50Rows.add(t);
        	}
        	if (!showAll) {
        		if (i > 10) break;
        	}
    	}
        return ss11ListItemTop50Rows;
    }
    
    /**
     * Turns the raw response into JSON with WebInterface.validateJSON and does nothing when that
     * gives null or when aSyncKilled is set. Otherwise it runs the branch for the request id.
     * Leaderboard branches store the list and footer and record the load time; the others fill
     * their panel or start a game.
     */
    @Override
    public void onTaskCompleted(int id, String result)
    {
    	WeakReference<Activity> weakActivity = new WeakReference<Activity>(this);
    	Activity activity = weakActivity.get();
        JSONObject jobj = WebInterface.validateJSON(activity, result);
        TextView additionalText = (TextView) findViewById(R.id.additionalText);
        L.debug("onTaskComplete " + String.valueOf(aSyncKilled) );
        if (jobj != null && !aSyncKilled) {
        	L.debug("thread:" + id);
        	if (id  == ASyncGetStatistics) {
        		// Cached, so the next onCreate can draw these statistics before any request
        		// finishes.
        		Cache.statistics(jobj); // store to cache
	    		// newStats = true keeps every top player, and the timestamp starts the two-minute
	    		// reuse window of the day tab.
	    		loadStatistics(jobj, true);
	    		listItemDaysTime = System.currentTimeMillis();
	    		
	    		additionalText1 = (jobj.optString("additionalText"));
		    	additionalText.setText(additionalText1);
        	} else if (id == ASyncGetWeekStatistics) {
        		JSONArray topWeekPlayers = jobj.optJSONArray("topPlayers");
        		
        		if (topWeekPlayers != null) {
        			// The time is recorded only when "topPlayers" is present; a response without
        			// it leaves the kept list and its age unchanged.
        			listItemWeekTime = System.currentTimeMillis();
        			SS11ListItemWeekTop100Rows = fillTopPlayersArray(SS11ListItemWeekTop100Rows, topWeekPlayers, true);
        			loadBottomTopPlayers(SS11ListItemWeekTop100Rows, R.id.listTopPlayers2);
        	
        			additionalText2 = (jobj.optString("additionalText"));
        			additionalText.setText(additionalText2);
        		}
        	} else if (id == ASyncGetQuestionsStatistics) {
        		JSONArray topQuestionsPlayers = jobj.optJSONArray("topPlayers");
        		
        		if (topQuestionsPlayers != null) {
        			listItemQuestionsTime = System.currentTimeMillis();
        			SS11ListItemQuestionsTop100Rows = fillTopPlayersArray(SS11ListItemQuestionsTop100Rows, topQuestionsPlayers, true);
        			loadBottomTopPlayers(SS11ListItemQuestionsTop100Rows, R.id.listTopPlayers4);
        	
        			additionalText4 = (jobj.optString("additionalText"));
        			additionalText.setText(additionalText4);
        		}
        	} else if (id == ASyncStartNewGameAgainstPlayer) {
        		// A game starts only when success is 1, gameId is positive and categoryIds is
        		// present. The opponent name and the categories are cached under the game id
        		// before the topic screen opens.
        		int success = jobj.optInt("success", 0);
        		int gameId = jobj.optInt("gameId", 0);
        		JSONArray categoryIds = jobj.optJSONArray("categoryIds");
        		if (success == 1 && gameId > 0 && categoryIds != null) {
        			Cache.newGame(gameId, newGameUsername);
        			Cache.topics(gameId, categoryIds);
    				Tools.startTopicActivity(this, String.valueOf(gameId), categoryIds.toString());
    			}
        	} else if (id == ASyncGetAllTimeStatistics) {
        		JSONArray topAllTime = jobj.optJSONArray("topPlayers");
        		
        		if (topAllTime != null) {
        			listItemAllTimeTime = System.currentTimeMillis();
        			SS11ListItemAllTimeTop100Rows = fillTopPlayersArray(SS11ListItemAllTimeTop100Rows, topAllTime, true);
        			loadBottomTopPlayers(SS11ListItemAllTimeTop100Rows, R.id.listTopPlayers3);
        	
        			additionalText3 = (jobj.optString("additionalText"));
        			additionalText.setText(additionalText3);
        		}
        	} else if (id == ASyncGetCategoriesStats) {
        		// Rebuilds the category table from scratch. The first inflated row has its icon
        		// hidden and its texts left as in the layout, and each entry of "catStats" then
        		// adds a row with icon, "no", "percCorrect" and "noAnswered".
        		JSONArray catStats = jobj.optJSONArray("catStats");
        		if (catStats == null) return;
        		LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	LinearLayout parent = (LinearLayout) findViewById(R.id.layout_5x);
	    		parent.removeAllViews();
	    		
	    		RelativeLayout categoryView = (RelativeLayout) vi.inflate(R.layout.statistics_categories_layout, parent, false);
	    		parent.addView(categoryView);
	    		ImageView category = (ImageView) categoryView.findViewById(R.id.category);
	    		category.setVisibility(View.INVISIBLE);
	    		for (int i = 0; i < catStats.length(); i++) {
	    			JSONObject cat = catStats.optJSONObject(i);
	    			categoryView = (RelativeLayout) vi.inflate(R.layout.statistics_categories_layout, parent, false);
	    			parent.addView(categoryView);
	    			category = (ImageView) categoryView.findViewById(R.id.category);
    				// Converts the dimension to whole pixels, rounded to nearest: 47.6 becomes 48.
    				int thumbsize = (int) (getResources().getDimension(R.dimen.SS6Category) + 0.5f);
	    			if (cat != null) {
	    				int catID = cat.optInt("id", 0);
	    				// An id of 0, or a missing id, leaves the icon unloaded.
	    				if (catID != 0) Categories.loadSmallCategory(this, catID, thumbsize, category);
	    			}
			        TextView statistics_categories_text = (TextView) categoryView.findViewById(R.id.category_no);
					statistics_categories_text.setText(cat.optString("no"));
			        statistics_categories_text = (TextView) categoryView.findViewById(R.id.category_right);
					statistics_categories_text.setText(cat.optString("percCorrect"));
			        statistics_categories_text = (TextView) categoryView.findViewById(R.id.category_qs);
					statistics_categories_text.setText(cat.optString("noAnswered"));
        		}
           	} else if (id == ASyncGetChallenges) { // get all challenges
        		// Builds the challenge rows; an entry with "completed" equal to 1 gets the ticked
        		// circle, and any other value gets the unticked one.
        		JSONArray arrChallenges = jobj.optJSONArray("arrChallenges");
        		if (arrChallenges != null) {
                	ListView listChallenges = (ListView) findViewById(R.id.listChallenges);
              	    
                	SS11ListItemChallengesRows = new ArrayList<SS11ListItemChallengesRow>();
		            if (arrChallenges != null){
		            	for (int i = 0; i < arrChallenges.length(); i++) {
		            		JSONObject challenge = arrChallenges.optJSONObject(i);
		            		
		            		int imgId = R.drawable.ss17_circle_unticked;
		            		if (challenge.optInt("completed", 0) == 1) {
		            			imgId = R.drawable.ss17_circle_ticked;
		            		}
		            		SS11ListItemChallengesRow t = new SS11ListItemChallengesRow(challenge.optString("title"), challenge.optString("description"), imgId);
		            		SS11ListItemChallengesRows.add(t);
		                }
		            }
              
		            listChallenges.setAdapter(new SS11ListItemChallengesAdapter(getApplicationContext(), this, SS11ListItemChallengesRows));
		            listChallenges.setOnItemClickListener(this);
		            Tools.getListViewSize(listChallenges);
        		
        			String strAdditionalInfo = jobj.optString("strAdditionalInfo","");        			
		            TextView additionalInfo = (TextView) findViewById(R.id.additionalInfo);
		            // An empty "strAdditionalInfo" keeps whatever text the view already had.
		            if (strAdditionalInfo.length() > 0) {
		            	additionalInfo.setText(strAdditionalInfo);
		            }
		            
					// Called last, so the challenges panel opens only after its list and info text
					// are set.
					challengesPressed();
        		}
        	} else if (id == ASyncGetStatsOpponents) { // get stats of opponents
        		// A missing "opponentStats" still sets an empty adapter, which clears old rows.
        		// The second column joins games and wins, so g = 10 and w = 6 give "10/6".
        		JSONArray oppoStats = jobj.optJSONArray("opponentStats");
              	ListView listOppoStats = (ListView) findViewById(R.id.listOppoStats);
              	    
            	SS11ListItemOppoStatsRows = new ArrayList<SS11ListItemOppoStatsRow>();
	            if (oppoStats != null){
	            	for (int i = 0; i < oppoStats.length(); i++) {
	            		JSONObject oppo = oppoStats.optJSONObject(i);
	            		SS11ListItemOppoStatsRow t = new SS11ListItemOppoStatsRow(oppo.optString("u"), oppo.optString("g") + "/" + oppo.optString("w"), oppo.optString("s"), oppo.optInt("a", 0), oppo.optInt("b", 0));
	            		SS11ListItemOppoStatsRows.add(t);
	                }
	            }
              
	        	listOppoStats.setAdapter(new SS11ListItemOppoStatsAdapter(getApplicationContext(), SS11ListItemOppoStatsRows));
	        	listOppoStats.setOnItemClickListener(this);
                Tools.getListViewSize(listOppoStats);
        	}
        }
    }
    
    /**
     * Hides all four leaderboards and then shows the one requested, so exactly one of them is
     * visible when a leaderboard id is passed.
     */
    private void hideShowListView(int listViewId)
    {
    	((ListView) findViewById(R.id.listTopPlayers)).setVisibility(View.GONE);
    	((ListView) findViewById(R.id.listTopPlayers2)).setVisibility(View.GONE);
    	((ListView) findViewById(R.id.listTopPlayers3)).setVisibility(View.GONE);
    	((ListView) findViewById(R.id.listTopPlayers4)).setVisibility(View.GONE);
        ((ListView) findViewById(listViewId)).setVisibility(View.VISIBLE);
    }
    
    /**
     * Top bar back button while the main panel is shown; it leaves for the games screen.
     */
    final View.OnClickListener defaultBackButton = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
	    {
	        Sounds.buttonClick();
	        Tools.goBackGamesActivity(SS11StatisticActivity.this);
		}
    };
    
    /**
     * Top bar back button on sub-panels; it returns to the main panel.
     */
    final View.OnClickListener alternativeBackButton = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
	    {
	        alternativeBackPressed();
		}
    };
    
    /**
     * Sends the challenges request; the panel itself opens from the response branch.
     */
    final View.OnClickListener challengesButton = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
	    {
	    	new AsyncApiCall(ASyncGetChallenges, SS11StatisticActivity.this, true, getString(R.string.progress_statistics)).execute(WebApi.getChallenges());
		}
    };
    
    /**
     * A tap on a challenge shows its text as a toast. A tap on an opponent or leaderboard row
     * takes the username from the list behind the tapped ListView; any other list, including the
     * day list, falls to the last branch. Empty names and the player's own name are ignored. Users
     * whose pro flag is 0 get the pro alert; others with a connection are asked to confirm a game.
     */
    @Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId)
    {
    	Sounds.buttonClick();
    	
    	String receiverName = "";
    	
    	if (parent.getId() == R.id.listChallenges) {
    		Tools.toast(getApplicationContext(), SS11ListItemChallengesRows.get(position).getShowText());
    	} else {
    	
	    	if (parent.getId() == R.id.listOppoStats) {
	    		receiverName = SS11ListItemOppoStatsRows.get(position).getUsername();
	    	} else {
	            if (parent.getId() == R.id.listTopPlayers2)
	            {
	                receiverName = SS11ListItemWeekTop100Rows.get(position).getUsername();
	            }
	            else if (parent.getId() == R.id.listTopPlayers4)
	            {
	                receiverName = SS11ListItemQuestionsTop100Rows.get(position).getUsername();
	            }
	            else if (parent.getId() == R.id.listTopPlayers3)
	            {
	                receiverName = SS11ListItemAllTimeTop100Rows.get(position).getUsername();
	            }
	            else
	            {
	                receiverName = SS11ListItemDaysTop100Rows.get(position).getUsername();
	            }
	    	}
            
            if (receiverName == null || receiverName.length() == 0) {
                return;
            }
            
            if (receiverName.equals(LocalStorage.getUsername())) {
                return;
            }
            
            if (LocalStorage.getIsProUser() == 0) { // user is not paying
                Tools.displayNoProAlert(SS11StatisticActivity.this, "ss11");
            } else {
                if (WebInterface.hasInternetConnection()) {
                    startGameAgainstPlayer(receiverName);
                } else {
                    // The no-connection dialog is shown with an empty action.
                    new NoInternetDialog(this) {
                        @Override
                        public void run() {
                        }
                    };
                }
            }
    	}
    }
    
    /**
     * Asks for confirmation before starting a game against the given player. The "%username"
     * placeholder in the message is replaced with the name. The dialog cannot be cancelled, so it
     * closes only through yes or no. Yes sends the request, and its result is handled by the
     * ASyncStartNewGameAgainstPlayer branch of onTaskCompleted.
     */
    private void startGameAgainstPlayer(String receiverName)
    {
        String textMessage = getResources().getString(R.string.ss4_new_game);
        textMessage = textMessage.replace("%username", receiverName);
    
        final String receiverNameX = receiverName;
        final CustomAlertDialog alert = new CustomAlertDialog(SS11StatisticActivity.this);
        alert.setText(textMessage);
        alert.setCancelable(false);
        alert.setYes(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Sounds.buttonClick();
                alert.dismiss();
                new AsyncApiCall(ASyncStartNewGameAgainstPlayer, SS11StatisticActivity.this, true).execute(WebApi.startNewGameAgainstPlayerASync(receiverNameX));
                // Saved for the response branch, which caches the opponent name with the new game
                // id.
                newGameUsername = receiverNameX;
            }
        });
        
        alert.setNo(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Sounds.buttonClick();
                alert.dismiss();
            }
        });
        
        alert.show();
    }
    
    /**
     * Empty body: responses delivered through this variant change nothing on the screen.
     */
    @Override
	public void onTaskCompleted(int id, Bundle bundle, String result)
    {}
	
}
