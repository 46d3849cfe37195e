/*
 * Shows one running quiz game between the user and an opponent: the score, avatars, answer balls
 * for each round, round categories and a right-hand button that changes with the game state. Game
 * data comes either from the local game cache, drawn quietly in handleIntent, or from server
 * responses that onTaskCompleted routes by an integer request code. Both paths go through loadGame
 * and then displayGame. Answers stored locally for the current round are read from the
 * player-answer database and submitted at most once per resume; after that they are marked
 * submitted and deleted. Fields such as gameId, cachedState, opponentUsername and aSyncKilled
 * carry state between calls, and onPause and onDestroy set aSyncKilled so that late responses are
 * dropped.
 */
package com.jalsavan;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.badoo.mobile.util.WeakHandler;
import com.baoyz.widget.PullRefreshLayout;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalsavan.dbutil.DB_NotificationDataSource;
import com.jalsavan.dbutil.DB_PlayerAnswerDataSource;
import com.jalsavan.dbutil.DB_PlayerAnswers;
import com.jalsavan.dbutil.DB_Questions;
import com.jalsavan.dbutil.DB_QuestionsDataSource;
import com.jalsavan.util.CustomAlertDialog;
import com.jalsavan.util.TransparentTouchListener;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SS6RunningGameActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {

	/**
	 * Set in onCreate before handleIntent, which needs it for the ad banner; onTaskCompleted skips
	 * all handling while it is still null.
	 */
	private WeakReference<Activity> weakActivity;
	/**
	 * Compared with the server's "whoWon" field in showWinLose; any other value shows no overlay.
	 */
	private final String WHO_WON_USER = "user";
	private final String WHO_WON_OPPONENT = "opponent";
	
	/**
	 * Set when a non-quiet load meets a review request, so later loads skip that branch; both
	 * buttons of showReviewBoxWithoutUrl clear it again.
	 */
	private boolean isShowingBox = false;
	/**
	 * Holds the server string "1" or "0". displayGame reads it from the game, the add and delete
	 * friend responses overwrite it, and the friend button's click uses it to choose between the
	 * delete and add dialogs.
	 */
	private String isOpponentFriend = "0";
	
	/**
	 * Parsed with Integer.parseInt for cache keys and notification ids, so it must hold a numeric
	 * string; a jump to an open game replaces it with the id of the returned game.
	 */
	private String gameId = "";
	/**
	 * Read from the cached game in handleIntent and never reassigned by responses, so every
	 * response whose state differs from it calls killTime on "prefs_games_TimeMillis".
	 */
	private String cachedState = "";
	private String opponentUsername = "";	
	private String opponentGender = "";
	private String opponentProfilePic = "";
	
	/**
	 * Pull-to-refresh wrapper; its spinner stops either in the first onTaskCompleted overload or
	 * five seconds after the pull, whichever comes first.
	 */
	private PullRefreshLayout layout;
	
	@SuppressWarnings("unused")
	private final int timerSeconds = 30;
	
	/**
	 * Mirrors the last state parsed by loadGame; compared with the three STATE_ constants that
	 * follow.
	 */
	private String stateOfPlay = "";
	private final String STATE_USER = "user";
	private final String STATE_OPPONENT = "opponent";
	private final String STATE_FINISHED = "finished";

	/**
	 * onStop drops all its pending callbacks and messages, and onDestroy releases it.
	 */
	private WeakHandler reloadGameNew = new WeakHandler();
	
	private FirebaseAnalytics mFirebaseAnalytics;
	
	/**
	 * Request codes passed to AsyncApiCall and handed back to onTaskCompleted to pick the branch
	 * that handles the response, so each value must stay distinct.
	 */
	private int ASyncGetGame = 0;
	private int ASyncStartNewGameAgainstPlayer = 1;
	private int ASyncCancelGame = 2;
	private int ASyncAddFriend = 3;
	private int ASyncDeleteFriend = 4;
	private int ASyncAnswerQuestions = 5;
	private int ASyncShowQuestionResult = 6;
	private int ASyncLoadMyGroups = 7;
	private int ASyncGetOpenGameWhereMyTurn = 8;
	/**
	 * Limits answer submission to once per resume even when several loads arrive; displayGame
	 * clears it before sending and onResume sets it again.
	 */
	private boolean ASyncAnswerQuestionsAllowed = true;
	
	/**
	 * True from onPause or onDestroy until the next onResume or handleIntent; server responses
	 * that arrive while it is true are ignored.
	 */
	private boolean aSyncKilled = false;
	/**
	 * Makes onResume fetch the game at least once, even when the intent extra "reload" turned
	 * reloading off.
	 */
	private boolean firstTimeLoad = true;
	
	private boolean reload = true;
	
	/**
	 * Only one banner is kept: handleIntent invokes the previous one before creating a new one,
	 * and onDestroy invokes the last one.
	 */
	private AdsBanner adsBanner = null;
	
	/**
	 * Maps keys "player_<round>_<question>" and "opponent_<round>_<question>", each part from 1 to
	 * 4, to ball image view ids; filled by getPlayerBallRessources.
	 */
	private Map<String,Integer> playerBall = new HashMap<String,Integer>();
	/**
	 * Maps an answer result to a ball drawable, 0 to red and 1 to green; SparseIntArray returns 0
	 * for any other key.
	 */
	private SparseIntArray points = new SparseIntArray();
	
	/**
	 * Back arrow in the top bar; it goes to the games list the same way the hardware back key
	 * does.
	 */
	final View.OnClickListener defaultBackButton = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Sounds.buttonClick();
			startGamesActivity();
		}
	};
	
	/**
	 * Opens the chat with the current opponent; opponentUsername, opponentGender and
	 * opponentProfilePic are read at click time, so they reflect the latest displayGame.
	 */
	final View.OnClickListener chatButton = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Sounds.buttonClick();
			Tools.startChatActivity(SS6RunningGameActivity.this, opponentUsername, gameId, "SS6", "", opponentGender, opponentProfilePic);
		}
	};
	
	
	@Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored locale, so resources load in the chosen language
        // before any view is inflated.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, new Locale(LocalStorage.getLocale())));
	}
	

	@Override
	protected void onNewIntent(Intent intent) {
		
		// setIntent must come first because handleIntent reads the extras through getIntent();
		// without it the previous game's extras would be used.
		setIntent(intent);
		L.debug("JalsaVan", "onNewIntent Ss6");
		L.debug("JalsaVan", "gameId: " + getIntent().getExtras().getString("gameId"));	
		L.debug("JalsaVan", intent.getExtras().toString());
		
		// Also assigned in handleIntent; the extras must contain "gameId", otherwise the later
		// parse fails.
		gameId = getIntent().getExtras().getString("gameId");
		
		handleIntent();
	}


    @Override
    public void onStart() {
    	super.onStart();
        L.debug("JalsaVan", "ss6 register receiver");
        // Pairs with reportActivityStop in onStop, so screen time is counted only while the screen
        // is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
	
	@Override
    public void onStop() {
       L.debug("JalsaVan", "ss6 unregister receiver");
       // Drops queued work on the handler before the screen goes to the background.
       reloadGameNew.removeCallbacksAndMessages(null);
       GoogleAnalytics.getInstance(this).reportActivityStop(this);
       super.onStop();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Also unregistered in onPause; repeated here for the path that ends in destruction.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(myGameReceiver);
		// Resets the active game to "0", as onPause does.
		LocalStorage.setActiveGame("0");
		
		if(adsBanner!=null)
		{
			adsBanner.invoke();
		}
		
		if(reloadGameNew != null)
		{
			reloadGameNew = null;
		}
		
		// Any response still in flight after destruction is dropped by onTaskCompleted.
		aSyncKilled = true;
		
		Tools.unbindDrawables(findViewById(R.id.ss6));
		System.gc();
	}

	
	/**
	 * Sets up the screen for the game named in the current intent and quietly draws the cached
	 * copy of it. It is called from onCreate and again from onNewIntent, so each step must
	 * tolerate running twice.
	 */
	private void handleIntent()
    {
		View topLayout = findViewById(R.id.topLayout);
		
		if(topLayout!=null)
		{
			// Only when the top bar exists in the inflated layout; loadGame adjusts it again from
			// the server's activateChatButton.
			Tools.fixTopLayout(topLayout, defaultBackButton, chatButton, getClass().getSimpleName());
		}
		Tools.logHeap();
	
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		mFirebaseAnalytics.setCurrentScreen(this, "SS6", null);
		
		layout = (PullRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		// listen refresh event
		layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				
				// A pull always fetches fresh data, and the response goes through onTaskCompleted
				// as a non-quiet load.
				new AsyncApiCall(ASyncGetGame, SS6RunningGameActivity.this, false).execute(
    					WebApi.getGameASync(gameId) );
				
		        // Fallback that stops the spinner even if no response arrives.
		        layout.postDelayed(new Runnable() {
		            @Override
		            public void run() {
		                layout.setRefreshing(false);
		            }
		        }, 5000);
		    }
		});

		
		// Releases the banner from an earlier call before replacing it, so a new intent does not
		// stack banners.
		if(adsBanner!=null)
		{
			adsBanner.invoke();
		}
		adsBanner = new AdsBanner(weakActivity.get(), LocalStorage.getBannerSS6(), R.id.ss6layout);
		adsBanner.display();	
		
		// Re-enables response handling, since a new intent can arrive while the flag is still set.
		aSyncKilled = false;

        // Both fills overwrite the same keys on every call, so repeated calls leave the maps
        // unchanged.
        getPlayerBallRessources();
        getPointsRessources();
		
		Bundle extras = getIntent().getExtras();
		gameId = extras.getString("gameId");
		
		// The group extra, if present, becomes the active group that fixCategoriesAndPoints uses
		// to look up category images.
		if(getIntent().hasExtra("group"))
		{
			LocalStorage.setActiveGroup(extras.getInt("group"));
		}
		
		DB_NotificationDataSource datasource = new DB_NotificationDataSource(this);
        datasource.open();
        
        // The system notification for a game uses the game id as its id; it is cancelled only when
        // deleteNotificationType removed at least one local row of type "game".
        int notificiationsDeleted = datasource.deleteNotificationType(Integer.parseInt(gameId), "game");
        
        if(notificiationsDeleted > 0)
        {
        	NotificationManager notificationManager = 
        			  (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    			notificationManager.cancel(Integer.parseInt(gameId));
        }
        datasource.close();
		
		// Without this extra, reload keeps its previous value (true at start), so onResume
		// refetches the game.
		if(extras.containsKey("reload"))
		{
			reload = extras.getBoolean("reload");
		}
		
		ImageView cancelGame = (ImageView) findViewById(R.id.button_cancel);
		
		cancelGame.setOnClickListener(new View.OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    		{
    			Sounds.buttonClick();
    			cancelGameDialogBox(gameId);
    		}
    	});
		
		// Starts as a wait button that shows a toast; loadGame and displayGame replace its image
		// and listener once the game state is known.
		ImageView pressButton = (ImageView) findViewById(R.id.button_right);
		pressButton.setImageResource(R.drawable.ss6_button_wait);
    	
    	pressButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Sounds.buttonClick();
				Tools.toast(getApplicationContext(), getResources().getString(R.string.ss6_wait_button));
			}
		});
    	
    	TextView scoreText = (TextView) findViewById(R.id.score);

		Typeface typeFace;
		// The font is applied and the score reset to "0 - 0" only when both the font and the view
		// exist; displayGame later writes the real score.
		if ((typeFace = Fonts.returnFont(this, "fonts/bp_replay_bold_italics.otf")) != null && scoreText != null) {
			scoreText.setTypeface(typeFace);
			scoreText.setText("0 - 0");
		}
		
		// A cached response either wraps the game under a "game" key or is the game itself; both
		// shapes are handled below.
		JSONObject cachedGameFindHeader = Cache.getGame(Integer.parseInt(gameId));
		
		JSONObject game = null;

		game = cachedGameFindHeader.optJSONObject("game");
		
		WebInterface.validateJSON(SS6RunningGameActivity.this, cachedGameFindHeader.toString());
		
		if(game == null)
		{
			game = cachedGameFindHeader;
		}
		
		TextView quickJump = (TextView) findViewById(R.id.quickJump);
		// Asks the server for another open game where it is the user's turn; onTaskCompleted then
		// switches gameId to the returned game.
		quickJump.setOnClickListener(new View.OnClickListener() 
	   	{
    		@Override
    		public void onClick(View v) 
    		{
    			Sounds.buttonClick();
    			new AsyncApiCall(ASyncGetOpenGameWhereMyTurn, SS6RunningGameActivity.this, true).execute(
    					WebApi.getOpenGameWhereMyTurn(gameId));
    		}
		});
	   	
		TextView socialBottom = (TextView) findViewById(R.id.socialFbShare);
		// Captures the screen into a bitmap and offers it for sharing.
		socialBottom.setOnClickListener(new View.OnClickListener() 
	   	{
			@Override
    		public void onClick(View v) 
        	{
    			Sounds.buttonClick();
    			new MyAsyncTask().execute();
    		}
		});
	   	
		// Kept so later server responses can tell whether the game state has changed.
		cachedState = game.optString("state", "");
		
		// Quiet load: draws the cached game without the review box, chat badge or answer
		// submission, which wait for the fresh response.
		loadGame(cachedGameFindHeader, true);
	}
	
	/**
	 * Builds, without starting it, a 5-second animator that sets the given layout's height from
	 * start to end on every frame.
	 */
	private ValueAnimator slideAnimator(int start, int end, final RelativeLayout profileHelp) {

	    ValueAnimator animator = ValueAnimator.ofInt(start, end);

	    animator.setDuration(5000L);
	    
	    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

	        @Override
	        public void onAnimationUpdate(ValueAnimator valueAnimator) {
	            //Update Height
	            int value = (Integer) valueAnimator.getAnimatedValue();

	            ViewGroup.LayoutParams layoutParams = profileHelp.getLayoutParams();
	            layoutParams.height = value;
	            profileHelp.setLayoutParams(layoutParams);
	        }
	    });
	    return animator;
	}
	
	
	/**
	 * Grows the view from height 0 to the height it measures with unspecified constraints, then
	 * calls collapse, so the view appears and then disappears again; each phase lasts 900*5 = 4500
	 * ms.
	 */
	public static void expand(final View v) {
		
	    v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	    final int targetHeight = v.getMeasuredHeight();

	    v.getLayoutParams().height = 0;
	    v.setVisibility(View.VISIBLE);
	    Animation a = new Animation()
	    {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            // The last frame switches to WRAP_CONTENT so the view can still resize afterwards;
	            // earlier frames scale the target height, e.g. 200 px at interpolated time 0.25
	            // gives 50 px.
	            v.getLayoutParams().height = interpolatedTime == 1
	                    ? ViewGroup.LayoutParams.WRAP_CONTENT
	                    : (int)(targetHeight * interpolatedTime);
	            v.requestLayout();
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };
	    
	    a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				collapse(v);				
			}
		});
	    
	    a.setDuration((long)900*5);
	    v.startAnimation(a);
	}

	public static void collapse(final View v) {
		
	    // Starts from the height measured in the last layout; at interpolated time 0.5 a 200 px
	    // view becomes 200 - 100 = 100 px.
	    final int initialHeight = v.getMeasuredHeight();

	    Animation a = new Animation()
	    {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            if(interpolatedTime == 1){
	                // At the end the view is removed from the layout instead of being left at
	                // height 0.
	                v.setVisibility(View.GONE);
	            }else{
	                v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
	                v.requestLayout();
	            }
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };

	    a.setDuration((long)900*5);
	    v.startAnimation(a);
	}


	@Override
  	protected void onCreate(Bundle savedInstanceState) 
  	{
		super.onCreate(savedInstanceState);
      	
		try
		{
			setContentView(R.layout.ss6_running_game);

			// Runs only after a successful inflate; if inflation fails, the activity finishes and
			// returns before weakActivity is set or handleIntent runs.
			doAfterSetContentView();
		}
		catch (InflateException iex) 
		{
			finish();
			return;
		}
		
		// Must be set before handleIntent, which passes weakActivity.get() to the ad banner.
		weakActivity = new WeakReference<Activity>(this);
		
		handleIntent();
  	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		L.debug("SS6 resume");
		// While resumed, the active game is this gameId; onPause resets it to "0".
		LocalStorage.setActiveGame(gameId);
		// Registered here and unregistered in onPause, so game broadcasts reach this screen only
		// while it is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(myGameReceiver, new IntentFilter("gameEvent"));
		
		aSyncKilled = false;
		// Each resume allows one new submission of stored answers.
		ASyncAnswerQuestionsAllowed = true;
		L.debug("ASyncAnswerQuestionsAllowed" + ASyncAnswerQuestionsAllowed);
		// A network load runs on the first resume and on every later resume, unless the intent
		// passed reload=false.
		if(reload || firstTimeLoad )
		{
			new AsyncApiCall(ASyncGetGame, this, true).execute(
					WebApi.getGameASync(gameId));
			
			firstTimeLoad = false;
		}
	}
	
	
	@Override
	public void onPause () {
		super.onPause();
		L.debug("SS6 pause");
		// From here on, responses are dropped until the next onResume.
		aSyncKilled = true;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(myGameReceiver);
		LocalStorage.setActiveGame("0");
	}
	
	
	/**
	 * Shows the won or lost overlay with the server's text; tapping the overlay clears the text
	 * and hides it. A whoWon value other than "user" or "opponent" shows nothing.
	 */
	private void showWinLose(String whoWon, String resultText)
	{

		TextView textGameWon = (TextView) findViewById(R.id.textGameWon);
		TextView textGameLost = (TextView) findViewById(R.id.textGameLost);

		if(whoWon.equals(WHO_WON_USER))
		{
			final RelativeLayout transparentOverlay = (RelativeLayout) findViewById(R.id.transparentOverlayWon);
		
			transparentOverlay.setVisibility(View.VISIBLE);
			textGameWon.setText(resultText);
			
			transparentOverlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					textGameWon.setText("");
					transparentOverlay.setVisibility(View.GONE);
				}
			});
	
			// The share icon on the overlay runs the same capture-and-share task as the bottom
			// share link.
			ImageView socialWon = (ImageView) findViewById(R.id.socialFbShareWon);
			socialWon.setOnClickListener(	new View.OnClickListener() 
											{
												@Override
												public void onClick(View v) 
												{
													Sounds.buttonClick();
								    				new MyAsyncTask().execute();
												}
											});
	    }
		
		else if(whoWon.equals(WHO_WON_OPPONENT))
		{
			final RelativeLayout transparentOverlay = (RelativeLayout) findViewById(R.id.transparentOverlayLost);
			 
			transparentOverlay.setVisibility(View.VISIBLE);
			textGameLost.setText(resultText);
			
			transparentOverlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					textGameLost.setText("");
					transparentOverlay.setVisibility(View.GONE);
				}
			});
			
			ImageView socialLost = (ImageView) findViewById(R.id.socialFbShareLost);
			socialLost.setOnClickListener(	new View.OnClickListener() 
											{
												@Override
												public void onClick(View v) 
												{
													Sounds.buttonClick();
								    				new MyAsyncTask().execute();
												}
											});
		}
	}
	
	/**
	 * Shows the help overlay only while LocalStorage.accessedSS6() returns at most 3; once it is
	 * shown, a tap anywhere on it hides it.
	 */
	private void showHelp()
	{
		/*Show Help Dialog*/
		final RelativeLayout transparentHelp = (RelativeLayout) findViewById(R.id.transparentHelp);
		
		if(transparentHelp != null) 
	     {
			if(LocalStorage.accessedSS6() <= 3)
	    	{
				float imageWidth = getResources().getDimension(R.dimen.SS6Help1Width);
				float imageHeight = getResources().getDimension(R.dimen.SS6Help1Height);
	    		ImageView help1Image = (ImageView) findViewById(R.id.help1);

				imageWidth = getResources().getDimension(R.dimen.SS6Help2Width);
				imageHeight = getResources().getDimension(R.dimen.SS6Help2Height);
	    		ImageView help2Image = (ImageView) findViewById(R.id.help2);
	    		help2Image.setImageResource(R.drawable.ss6_help_play_your_round);
	    		
				transparentHelp.setVisibility(View.VISIBLE);
	    	}

            // The hide listener is attached even when the overlay stays hidden.
            transparentHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    transparentHelp.setVisibility(View.GONE);
                }
            });
	    	
	     }
	}

	/**
	 * Applies the chat variant of the top bar, the result overlay or the help overlay, and the
	 * replay button of a finished game from a server or cached response, then hands the same
	 * object to displayGame. quietLoad set to true suppresses the review box here and the chat
	 * badge and answer submission in displayGame.
	 */
	protected void loadGame(JSONObject game, boolean quietLoad) {
		String state = "";

		try {
			
			// -1 when the key is absent, which leaves the top bar as handleIntent set it; 0
			// selects the no-chat variant and any positive value the normal one.
			int activateChatButton = game.optInt("activateChatButton", -1);
			
			if(activateChatButton == 0){
				Tools.fixTopLayout(findViewById(R.id.topLayout), defaultBackButton, chatButton, getClass().getSimpleName() + "NoChat");
			} else if(activateChatButton > 0){
				Tools.fixTopLayout(findViewById(R.id.topLayout), defaultBackButton, chatButton, getClass().getSimpleName());
			}
			
			// A missing key throws JSONException, which skips the rest of this block; state then
			// stays "", so the finished branch below is skipped, but displayGame still runs.
			JSONObject gameInfo = game.getJSONObject("game");

			state = gameInfo.getString("state");
			stateOfPlay = state;
			
			int showResult = gameInfo.getInt("showResult");
			String whoWon = gameInfo.getString("whoWon");
			String resultText = gameInfo.getString("resultText");
			
			// Only on non-quiet loads, only when the server sends "1", and only when no box is
			// already flagged as showing.
			if(!(quietLoad == true) && game.getString("showMsgReviewBox").equals("1") && isShowingBox == false)
			{
				final String msgReview = game.getString("msgReview");
				final String reviewLink = game.getString("reviewLink");
				isShowingBox = true;
			}
			
			// showResult 1 shows the win/lose overlay; any other value shows the help overlay
			// instead, on Honeycomb and later.
			if(showResult == 1)
			{
				showWinLose(whoWon, resultText);
			}
			
			if(showResult != 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				showHelp();
			}

		}catch(JSONException je){
			je.printStackTrace();
		}
		// A finished game disables cancel and turns the right button into a replay button that
		// starts a new game against the same opponent.
		if (state.equals(STATE_FINISHED)) {
			ImageView pressButtonLeft = (ImageView) findViewById(R.id.button_cancel);
			pressButtonLeft.setImageResource(R.drawable.ss6_button_cancel_inactive);
			pressButtonLeft.setClickable(false);
			
			final ImageView pressButton = (ImageView) findViewById(R.id.button_right);
			final ImageView pressButton2 = (ImageView) findViewById(R.id.button_right2);
			pressButton.setImageResource(R.drawable.ss6_button_replay_state);
			
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// The thread only posts to the button's message queue, so the image change and
				// glow animation run on the UI thread.
				new Thread(new Runnable() {
				  public void run() {
					  
					  pressButton2.post(new Runnable() {
						  public void run() {
					    	  pressButton2.setImageResource(R.drawable.ss6_button_replay_glow_state);
					    	  pressButton2.setVisibility(View.VISIBLE);
					    	  Animation an = Tools.getButtonGlowAnimation(pressButton, pressButton2);
					    	  pressButton2.startAnimation(an);
					    	}
					  });
				   }
				}).start(); 				
			}

	    	pressButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
			    	// Both buttons are disabled before the request, so a double tap cannot start
			    	// two games.
			    	pressButton.setClickable(false);
			    	pressButton2.setClickable(false);
					doOnClick();
				}
			});
	    	
	    	pressButton2.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
			    	pressButton.setClickable(false);
			    	pressButton2.setClickable(false);
					doOnClick();
				}
			});
    	}
		
	  	displayGame(game, quietLoad);

	}

	/**
	 * Requests a new game against the current opponent; onTaskCompleted opens topic selection if
	 * the response carries a new game id and a category list.
	 */
	private void doOnClick() {
		Sounds.buttonClick();
		new AsyncApiCall(ASyncStartNewGameAgainstPlayer, SS6RunningGameActivity.this, true).execute(WebApi.startNewGameAgainstPlayerASync(opponentUsername));
	}
	
	/**
	 * Returns the badge drawable for a chat count from the "notification" array at index size-1;
	 * for "9plus", displayGame passes 10, so index 9 is used. An index with no resource gives 0.
	 */
	private int getNotification (int size)
	{
		TypedArray iconsNotificationsReal = getResources().obtainTypedArray(R.array.notification);
		int resId = 0;
		resId = iconsNotificationsReal.getResourceId(size-1, 0);
		iconsNotificationsReal.recycle();
		return resId;
	}
	
	/**
	 * Fills in avatars, names, score, friend state, balls and categories, then sets the right
	 * button by state. On the user's turn it may submit stored answers and offers continue; on the
	 * opponent's turn it shows a wait button; a finished game keeps the replay button from
	 * loadGame.
	 */
	protected void displayGame(JSONObject game, boolean quietLoad) {
	
		TextView score = (TextView) findViewById(R.id.score);
		final View ownAvatar = (View) findViewById(R.id.own_avatarLayout);
		final View avatar = (View) findViewById(R.id.avatarLayout);
		final ImageView pressButton = (ImageView) findViewById(R.id.button_right);
		final ImageView friend = (ImageView) findViewById(R.id.friend);
		final ImageView ownBox = (ImageView) findViewById(R.id.own_box);
		final ImageView box = (ImageView) findViewById(R.id.box);
		final TextView ownUsername = (TextView) findViewById(R.id.own_username);
		final TextView username = (TextView) findViewById(R.id.username);
		final TextView ownTurn = (TextView) findViewById(R.id.own_turn);
		final TextView turn = (TextView) findViewById(R.id.turn);
		
		try {
			
			int chatNotif = 0;
			// The server sends the count as a string, or "9plus", which becomes 10; any other
			// value must parse as an integer.
			String chatMessages = game.optString("chatMessages","0");
			
			if(chatMessages.equals("9plus"))
			{
				chatNotif = 10;
			}
			else
			{
				chatNotif = Integer.parseInt(chatMessages);
			}
			
			// The badge is shown only on non-quiet loads with at least one message.
			if(chatNotif>0 && !(quietLoad == true))
				Tools.fixTopLayoutNotifications(findViewById(R.id.topLayout), getNotification(chatNotif));

			JSONObject gameInfo = game.getJSONObject("game");
			
			String state = gameInfo.getString("state");
			String whichRound = "";
			LocalStorage.setAvatarId(String.valueOf(gameInfo.getInt("avatarIdUser")));
			
			float width = getResources().getDimension(R.dimen.SS6BoxWidth);
			float height = getResources().getDimension(R.dimen.SS6BoxHeight);
			// Adding 0.5 before truncating rounds the pixel dimension to the nearest integer, e.g.
			// 47.6 px becomes 48.
			int w = (int)(width + 0.5f);
			int h = (int)(height + 0.5f);

			Avatar avatarUser = new Avatar(this, ownAvatar);
			avatarUser.setAvatar(gameInfo.optInt("avatarIdUser",1));
			avatarUser.setBadge(gameInfo.optInt("avatarBadgeIdUser"));
			avatarUser.setProfilePic(gameInfo.optString("userProfilePic"), LocalStorage.getUsername());

			Avatar avatarOpponent = new Avatar(SS6RunningGameActivity.this, avatar);
			avatarOpponent.setAvatar(gameInfo.getInt("avatarIdOpponent"));
			avatarOpponent.setBadge(gameInfo.optInt("avatarBadgeIdOpponent"));
			opponentProfilePic = gameInfo.optString("opponentProfilePic");
			avatarOpponent.setProfilePic(opponentProfilePic, gameInfo.optString("opponentUsername"));
			
			Picasso.get().load(R.drawable.ss6_box_white).resize(w, h).into(ownBox);
			Picasso.get().load(R.drawable.ss6_box_white).resize(w, h).into(box);
			
			ownUsername.setText(LocalStorage.getUsername());

			opponentUsername = gameInfo.getString("opponentUsername");
			// Takes the first digit of the opponent's avatar id as a string, e.g. 204 gives "2";
			// the chat button passes it on.
			opponentGender = String.valueOf(gameInfo.getInt("avatarIdOpponent")).substring(0,1);
			username.setText(opponentUsername);
			
			// Both avatars open the same profile screen, differing only in the username passed,
			// with this screen as the return target.
			ownAvatar.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Sounds.buttonClick();
					Bundle bundle = new Bundle(); 
					bundle.putString("username", LocalStorage.getUsername());
					bundle.putString("gameId", gameId);
					bundle.putString("tournamentId", "0");
					bundle.putString("returnTo", ActivityLoader.ss6);
	    			ActivityLoader.load(SS6RunningGameActivity.this, ActivityLoader.ss16, bundle);
				}
			});
			
			avatar.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Sounds.buttonClick();
					Bundle bundle = new Bundle(); 
					bundle.putString("username", opponentUsername);
					bundle.putString("gameId", gameId);
					bundle.putString("tournamentId", "0");
					bundle.putString("returnTo", ActivityLoader.ss6);
	    			ActivityLoader.load(SS6RunningGameActivity.this, ActivityLoader.ss16, bundle);
				}
			});
			
			float size = getResources().getDimension(R.dimen.shorten_textsize);
			
			// Names of 13 to 15 characters get the smaller text size; longer names are also cut to
			// 15 characters plus "...", so an 18-character name shows its first 15 characters and
			// an ellipsis.
			if(LocalStorage.getUsername().length()>12 && LocalStorage.getUsername().length()<=15){
				ownUsername.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size);
			} else if(LocalStorage.getUsername().length()>15){
				ownUsername.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size);
				ownUsername.setText(LocalStorage.getUsername().substring(0, 15) + "...");
			}
			
			if(opponentUsername.length()>12 && opponentUsername.length()<=15){
				username.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size);
			} else if(opponentUsername.length()>15){
				username.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size);
				username.setText(opponentUsername.substring(0, 15) + "...");
			}
			
			ownTurn.setText(gameInfo.getString("boxTextUser"));
			turn.setText(gameInfo.getString("boxTextOpponent"));

			isOpponentFriend = gameInfo.getString("isOpponentFriend");

			if(isOpponentFriend.equals("1")) {
				friend.setImageResource(R.drawable.ss6_button_is_friend);
			}

			whichRound = gameInfo.getString("whichRoundToPlay");
			
			L.debug("whichRoundToPlay: " + whichRound);
			
			score.setText(gameInfo.getString("scoreUser") + " - " + gameInfo.getString("scoreOpponent"));
			
			// Draws every round's balls and categories from the server arrays before the user-turn
			// branch lays the locally stored answers for the current round over them.
			fixCategoriesAndPoints(gameInfo);
			
			if (state.equals(STATE_USER)) {

				// Local answers recorded for this game, or null if none are stored.
				DB_PlayerAnswerDataSource datasource = new DB_PlayerAnswerDataSource(this);
				datasource.open();
	            DB_PlayerAnswers currentAnswersRound = datasource.getGameAnswers(gameId);
	            datasource.close();
	            int submitAnswers = 0;
	        	
	        	
	        	if(currentAnswersRound!=null)
	        	{
	        		// Only local answers for the round the server says to play are shown and
	        		// counted; answers stored for another round are ignored.
	        		if(currentAnswersRound.getRound() == Integer.parseInt(whichRound))
		        	{
			            int round = currentAnswersRound.getRound();
		
			            for(int i=1; i<5;i++)
			            {
			            	int rightAnswer = -1;
			        		int userAnswer = -1;
			        		
			        		if(i==1)
			        		{
			        			rightAnswer = currentAnswersRound.getRightAnswer1();
			        			userAnswer = currentAnswersRound.getAnswer1();
			        		}
			        		else if(i==2)
			        		{
			        			rightAnswer = currentAnswersRound.getRightAnswer2();
			        			userAnswer = currentAnswersRound.getAnswer2();
			        		}
			        		else if(i==3)
			        		{
			        			rightAnswer = currentAnswersRound.getRightAnswer3();
			        			userAnswer = currentAnswersRound.getAnswer3();
			        		}
			        		else if(i==4)
			        		{
			        			rightAnswer = currentAnswersRound.getRightAnswer4();
			        			userAnswer = currentAnswersRound.getAnswer4();
			        		}
			            	
			            	// A question is skipped only when no ball view exists for it, which
			            	// happens only for rounds outside 1 to 4.
			            	if(!(playerBall.containsKey("player_" + round + "_" + String.valueOf(i))))
			            	{
			            		continue;
			            	}
			            	
			            	ImageView userPoint = (ImageView) findViewById(playerBall.get("player_" + round + "_" + String.valueOf(i)));
			            	
			            	L.debug("userPoint" + i + ":" + rightAnswer);
			            	
			            	if( userPoint !=null ) 
			        		{
			            		// -1 marks a question not yet answered locally: its ball is hidden
			            		// and it does not count toward submitAnswers.
			            		if(userAnswer == -1)
								{
									userPoint.setVisibility(View.INVISIBLE);
								}
			            		else
			            		{
									userPoint.setVisibility(View.VISIBLE);
									// The colour follows the stored rightAnswer value, not the
									// user's choice; each answered question adds one to
									// submitAnswers.
									userPoint.setImageResource(points.get(rightAnswer));
									userPoint.setOnClickListener(new View.OnClickListener() 
					                {	
										@Override
										public void onClick(View v) 
										{
											Sounds.buttonClick();
											Tools.toast(getApplicationContext(), getResources().getString(R.string.ss6_not_answered_yet));
										}
					                });
									submitAnswers++;
			            		}
			        		}
			            }
			            //player can submitAnswers
			            L.debug("ASyncAnswerQuestionsAllowed" + ASyncAnswerQuestionsAllowed);
			            // Sends only on non-quiet loads while still allowed in this resume, and
			            // only if the stored row is marked ready to submit, or all four answers
			            // exist and the row is not yet marked submitted. For example, 4 answers
			            // with any status other than submitted are sent; 3 answers are sent only
			            // if the row is marked ready.
			            if(!(quietLoad == true) && ASyncAnswerQuestionsAllowed && (currentAnswersRound.getSubmitted() == DB_PlayerAnswerDataSource.statusReadyToSubmit ||
			           	  (submitAnswers == 4 && currentAnswersRound.getSubmitted() != DB_PlayerAnswerDataSource.statusSubmitted)))
			           	{
			           		String sendAnswersUrl = WebApi.sendAnswers(gameId, whichRound, String.valueOf(currentAnswersRound.getAnswer1()),
			           												   String.valueOf(currentAnswersRound.getAnswer2()),
			           												   String.valueOf(currentAnswersRound.getAnswer3()),
			           												   String.valueOf(currentAnswersRound.getAnswer4()));
			           		
			           		// Cleared before the request, so a reload that arrives before the
			           		// response cannot send the same answers again.
			           		ASyncAnswerQuestionsAllowed = false;
			           		
			           		L.debug("ASyncAnswerQuestions - ASyncAnswerQuestionsAllowed false");
			           		
			           		new AsyncApiCall(ASyncAnswerQuestions, this, true, 
			           				getString(R.string.progress_send_answers)).execute(sendAnswersUrl);
			           	}

		        	}
	        	}

				// Fewer than four local answers means the round is still open for the user, so the
				// continue button is shown.
				if((submitAnswers < 4)) 
				{
					// For rounds 1 to 4 with no category chosen yet, whichRound becomes "0", which
					// makes doOnContinueClick open topic selection; e.g. round "2" with categoryId
					// 0 becomes "0".
					if((Integer.parseInt(whichRound) >0) && (Integer.parseInt(whichRound) <5))
					{
						// check if category was already choosen
						JSONObject round = gameInfo.getJSONObject("round" + whichRound);
						int categoryId = round.optInt("categoryId" , 0);
						if(categoryId == 0)
						{
							//new round, no category choosen
							whichRound = "0";
						}
					}
					
					//set continue button
	    			pressButton.setImageResource(R.drawable.ss99_button_go_big_state);
	    			final ImageView pressButton2 = (ImageView) findViewById(R.id.button_right2);
	    			
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						new Thread(new Runnable() {
						  public void run() {
							  
							  pressButton2.post(new Runnable() {
								  public void run() {
									  Animation an = Tools.getButtonGlowAnimation(pressButton, pressButton2);
						    		  pressButton2.setImageResource(R.drawable.ss99_button_go_big_glow_state);
						    		  pressButton2.setVisibility(View.VISIBLE);
						    		  pressButton2.startAnimation(an);
						    	  }
							  });
						   }
						}).start(); 
					}
					// Copied into a final local so the click listeners capture the round as it was
					// during this load.
					final String whichRoundTemp = whichRound;
		        	pressButton.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{

			            	pressButton.setClickable(false);
			            	pressButton2.setClickable(false);
							doOnContinueClick(whichRoundTemp);
				    	}
					});
		        	
		        	pressButton2.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
			            	pressButton.setClickable(false);
			            	pressButton2.setClickable(false);
			            	pressButton.setVisibility(View.GONE);
							doOnContinueClick(whichRoundTemp);
				    	}
					});
				}
	
			} else if (!state.equals(STATE_FINISHED)) {
				// Any other state that is not finished shows a wait button; its click offers a
				// jump to an open game where it is the user's turn.
				pressButton.setClickable(false);
				pressButton.setImageResource(R.drawable.ss6_button_wait);
				pressButton.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						Sounds.buttonClick();
						showReviewBoxWithoutUrl(getResources().getString(R.string.ss6_play_your_turn)).show();
					}
				});
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Set outside the try, so the friend button works even if the game JSON was incomplete.
		friend.setOnTouchListener(new TransparentTouchListener());

		friend.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Sounds.buttonClick();
				// Reads isOpponentFriend at click time, so it reflects the latest add or delete
				// response.
				if(isOpponentFriend.equals("1")) 
			 	{
					deleteFriendDialogBox(friend);
			 	} 
				else 
			 	{
					addFriendDialogBox(friend);
			 	}
			}
		});
		
  	}
	
	/**
	 * Needs a connection: round "0" opens topic selection and any other round opens answering for
	 * that round. Without a connection it constructs a NoInternetDialog whose run is empty.
	 */
	private void doOnContinueClick(String whichRound)
	{
		Sounds.buttonClick();
		if(WebInterface.hasInternetConnection())
		{
			//jump to categories
			if(whichRound.equals("0"))
			{
		    	L.debug("JalsaVan", "start pick topics activity");
		    	Tools.startTopicActivity(SS6RunningGameActivity.this, gameId, null);
			}
			else
			{
		    	Tools.startAnswerQuestionsActivity(this, gameId, whichRound, opponentUsername, null, null, "", opponentProfilePic);
			}
		}
		else
		{
            new NoInternetDialog(SS6RunningGameActivity.this)
            {
                @Override
                public void run()
                {

                }
            };
		}
	}

	/**
	 * Maps "category1" to "category4" to the four category image views of the rounds.
	 */
	private Map<String,Integer>  getCategoryRessources()
	{
		Map <String, Integer> categoryRessource = new HashMap<String, Integer>();
		
		categoryRessource.put("category1", R.id.category_1); 
		categoryRessource.put("category2", R.id.category_2); 
		categoryRessource.put("category3", R.id.category_3); 
		categoryRessource.put("category4", R.id.category_4);
		
		return categoryRessource;
	}
	
	private void getPlayerBallRessources()
	{
		//userBoxr1
	    playerBall.put("player_1_1",R.id.player_ball_1_1);
	    playerBall.put("player_1_2",R.id.player_ball_1_2);
	    playerBall.put("player_1_3",R.id.player_ball_1_3);
	    playerBall.put("player_1_4",R.id.player_ball_1_4);
		
		//userBoxr2
		playerBall.put("player_2_1",R.id.player_ball_2_1);
		playerBall.put("player_2_2",R.id.player_ball_2_2);
		playerBall.put("player_2_3",R.id.player_ball_2_3);
		playerBall.put("player_2_4",R.id.player_ball_2_4);
		
		//userBoxr3
		playerBall.put("player_3_1",R.id.player_ball_3_1);
		playerBall.put("player_3_2",R.id.player_ball_3_2);
		playerBall.put("player_3_3",R.id.player_ball_3_3);
		playerBall.put("player_3_4",R.id.player_ball_3_4);
		
		//userBoxr4
		playerBall.put("player_4_1",R.id.player_ball_4_1);
		playerBall.put("player_4_2",R.id.player_ball_4_2);
		playerBall.put("player_4_3",R.id.player_ball_4_3);
		playerBall.put("player_4_4",R.id.player_ball_4_4);

	    
		//opponentBoxr1
	    playerBall.put("opponent_1_1",R.id.opponent_ball_1_1);
	    playerBall.put("opponent_1_2",R.id.opponent_ball_1_2);
	    playerBall.put("opponent_1_3",R.id.opponent_ball_1_3);
	    playerBall.put("opponent_1_4",R.id.opponent_ball_1_4);
		
		//opponentBoxr2
		playerBall.put("opponent_2_1",R.id.opponent_ball_2_1);
		playerBall.put("opponent_2_2",R.id.opponent_ball_2_2);
		playerBall.put("opponent_2_3",R.id.opponent_ball_2_3);
		playerBall.put("opponent_2_4",R.id.opponent_ball_2_4);
		
		//opponentBoxr3
		playerBall.put("opponent_3_1",R.id.opponent_ball_3_1);
		playerBall.put("opponent_3_2",R.id.opponent_ball_3_2);
		playerBall.put("opponent_3_3",R.id.opponent_ball_3_3);
		playerBall.put("opponent_3_4",R.id.opponent_ball_3_4);
	    
		//opponentBoxr4
		playerBall.put("opponent_4_1",R.id.opponent_ball_4_1);
		playerBall.put("opponent_4_2",R.id.opponent_ball_4_2);
		playerBall.put("opponent_4_3",R.id.opponent_ball_4_3);
		playerBall.put("opponent_4_4",R.id.opponent_ball_4_4);

	}
	
	private void getPointsRessources()
	{
		points.put(0, R.drawable.ss6_point_red);
		points.put(1, R.drawable.ss6_point_green);
	}

	/**
	 * For each of rounds 1 to 4, draws the user and opponent balls from the round's "user" and
	 * "opponent" arrays of four ints, attaches click handlers that open the question's result, and
	 * loads the round's category image. A value of 9 hides a ball; other values pick the drawable
	 * from points. Throws JSONException if a round, an array or categoryId is missing.
	 */
	private void fixCategoriesAndPoints(JSONObject game) throws JSONException
	{
		Map<String,Integer> categoryRessource = getCategoryRessources();
		
		float widthPointsPx = getResources().getDimension(R.dimen.SS6Points);
		int wPoint = (int)(widthPointsPx + 0.5f);
		
		ArrayMap <String, Integer> categoryList = Cache.retrieveGroupsCategories();
		
		for(int i=1; i <5 ; i++)
		{
			JSONObject round = game.getJSONObject("round" + i);
			JSONArray userPoints = round.getJSONArray("user");
			JSONArray opponentPoints = round.getJSONArray("opponent");
			
			// becomes false once an unanswered user question has been seen in this round
			boolean opponentAccess = true;
			
			// Example: a user array [1,0,9,9] shows a green and a red ball for questions 1 and 2;
			// from question 3 on opponentAccess is false, so visible opponent balls there only
			// show the "not answered yet" toast.
			for(int j=0; j < 4; j++)
			{
				final int questionNumber = j+1;
				final int userPoint = userPoints.getInt(j);
				final int questionRound = i;
				final int oppoPoint = opponentPoints.getInt(j);

				ImageView playerPoint = (ImageView) findViewById(playerBall.get("player_" + String.valueOf(i) + "_" + String.valueOf(questionNumber)));

				if(userPoint == 9) {
					playerPoint.setVisibility(View.INVISIBLE);
					opponentAccess = false;
				}
				
				// Snapshot of the flag for this question; later changes in the loop do not affect
				// listeners already built.
				final boolean questionOpponentAccess = opponentAccess;
				
				// One listener is shared by the user's ball and the opponent's ball of the same
				// question.
				View.OnClickListener listener = new View.OnClickListener() 
                {	
					@Override
					public void onClick(View v) 
					{
						Sounds.buttonClick();
						
						L.toast(getApplicationContext(), "questionOpponentAccess:" + questionOpponentAccess);
						
						if(questionOpponentAccess == true)
						{
							
							// The local question store is tried first; the server is asked only
							// when nothing is stored, or when the stored opponent answer is not
							// positive while the opponent's value is not 9.
							DB_Questions question = DB_QuestionsDataSource.retrieveQuestion(SS6RunningGameActivity.this, gameId, questionRound, questionNumber);
							
							Bundle bundle = new Bundle();
							bundle.putString("gameId", gameId);
							bundle.putInt("questionRound", questionRound);
							bundle.putInt("questionNumber", questionNumber);

							if(question == null)
							{
								L.toast(getApplicationContext(), "nothing found in the db, trying backend");
								// The bundle carries game, round and question number so the second
								// onTaskCompleted can store the fetched question under them.
								new AsyncApiCall(ASyncShowQuestionResult, bundle, SS6RunningGameActivity.this, true).execute(
										WebApi.getQuestion(gameId, questionRound, questionNumber));
							}
							else if(question.getUser2() <= 0 && oppoPoint != 9)
							{
								L.toast(getApplicationContext(), "found in the db! but no opponent answer, trying the backend to see if there is an update");
								new AsyncApiCall(ASyncShowQuestionResult, bundle, SS6RunningGameActivity.this, true).execute(
										WebApi.getQuestion(gameId, questionRound, questionNumber));
							}
							else
							{
								L.toast(getApplicationContext(), "found in the db!");
								Tools.startShowQuestionActivity(SS6RunningGameActivity.this, question, opponentUsername, opponentProfilePic);
							}
						}
						else
						{
							Tools.toast(getApplicationContext(), getResources().getString(R.string.ss6_not_answered_yet));
						}
					}
                };
				
				// Only visible user balls get the listener, so hidden ones cannot be tapped.
				if(userPoint != 9) {
					playerPoint.setVisibility(View.VISIBLE);
					// Resized to a square whose side is the rounded SS6Points dimension.
					Picasso.get().load(points.get(userPoint)).resize(wPoint, wPoint).into(playerPoint);
					playerPoint.setOnClickListener(listener);
				}

				ImageView opponentPoint = (ImageView) findViewById(playerBall.get("opponent_" + String.valueOf(i) + "_" + String.valueOf(questionNumber)));
				
				if(oppoPoint == 9)
				{
					opponentPoint.setVisibility(View.INVISIBLE);
				}
				else
				{
					opponentPoint.setVisibility(View.VISIBLE);
					Picasso.get().load(points.get(oppoPoint)).resize(wPoint, wPoint).into(opponentPoint);
					opponentPoint.setOnClickListener(listener);
				}
			}

			int categoryId = round.getInt("categoryId");
			L.debug(i + " " +  categoryId + " " + round.toString());

			int category = categoryRessource.get("category" + String.valueOf(i));
			ImageView smCategory = (ImageView) findViewById(category);

			float widthCategory = getResources().getDimension(R.dimen.SS6Category);
			int smallCategory = (int)(widthCategory + 0.5f);

			// A category the active group does not know, if not 0, triggers a groups fetch; the
			// bundle keeps the id, size and view id so the image can be loaded once the groups
			// arrive. Known categories and id 0 load directly.
			Boolean myCategoryFound = Categories.getCategoryExist(categoryList, LocalStorage.getActiveGroup(), categoryId);
			
			if(!myCategoryFound.equals(true) && categoryId!=0)
			{
				Bundle bundle = new Bundle();
				bundle.putInt("categoryId", categoryId);
				bundle.putInt("smCategory", smallCategory);
				bundle.putInt("categoryResId", category);
				L.debug("NOT_FOUND: " + LocalStorage.getActiveGroup() + " " + categoryId);
				new AsyncApiCall(ASyncLoadMyGroups, bundle, this, false).execute(WebApi.getMyGroups());
			}
			else
			{
				Categories.loadSmallCategory(this, categoryId, smallCategory, smCategory);
			}
		}
	}
	
	/**
	 * Asks before cancelling; the dialog is not cancelable, so the user must choose yes or no. Yes
	 * sends the cancel request, whose response is handled like a game fetch.
	 */
	private void cancelGameDialogBox(final String gameId)         
    {
		String text = getResources().getString(R.string.ss6_cancel_button);

		final CustomAlertDialog alert = new CustomAlertDialog(this);
		alert.setText(text);
		alert.setCancelable(false);

		alert.setYes(new View.OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    		{
    			Sounds.buttonClick();
				alert.dismiss();
				new AsyncApiCall(ASyncCancelGame, SS6RunningGameActivity.this, true).execute(
						WebApi.cancelGameASync(gameId));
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
	
    
    private void addFriendDialogBox(ImageView friend)         
    {
       // "%username" in the string resource is replaced with the opponent's name.
       String text = getResources().getString(R.string.ss6_add_friend).replace("%username", opponentUsername);

	   final CustomAlertDialog alert = new CustomAlertDialog(this);
	   alert.setText(text);
	   alert.setCancelable(false);
    	
	   alert.setYes(new View.OnClickListener() 
	     {
	      @Override
	      public void onClick(View v) 
	      {
	    	  	Sounds.buttonClick();
	    	  	alert.dismiss();
	   			// The friend icon and isOpponentFriend change only after the server responds, in
	   			// onTaskCompleted.
	   			new AsyncApiCall(ASyncAddFriend, SS6RunningGameActivity.this, true).execute(
						WebApi.addFriendASync(opponentUsername));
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
    
    private void deleteFriendDialogBox(ImageView friend)         
    {
    	// "%username" in the delete text is replaced with the opponent's name.
    	String text = getResources().getString(R.string.ss4_delete_friend).replace("%username", opponentUsername);

	   final CustomAlertDialog alert = new CustomAlertDialog(this);
	   alert.setText(text);
	   alert.setCancelable(false);
    	
	   alert.setYes(new View.OnClickListener() 
	     {
	      @Override
	      public void onClick(View v) 
	      {
				Sounds.buttonClick();
				alert.dismiss();
				// As with adding, the icon and flag switch only when the response arrives.
				new AsyncApiCall(ASyncDeleteFriend, SS6RunningGameActivity.this, true).execute(
						WebApi.deleteFriendASync(opponentUsername));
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
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Below ECLAIR the back key is routed to onBackPressed by hand; on later versions the
        // framework calls onBackPressed itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
        {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Replaces the default back action: opens the games list with a slide animation and finishes
     * this screen.
     */
    public void onBackPressed()
    {
    	startGamesActivity();
    }
    
    private void startGamesActivity()
    {
    	Intent intent = new Intent(getApplicationContext(), SS3GamesUpdatedActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2); 
		finish();
    }
    
    /**
     * Handles responses without a bundle. The refresh spinner stops first in every case; the body
     * is then validated and ignored if it is invalid, if the activity is paused or destroyed, or
     * if weakActivity is unset. Branches that return a game update the cache and reload the screen
     * non-quietly; answer submission reloads quietly.
     */
    @Override
	public void onTaskCompleted(int method, String result)
	{
		layout.setRefreshing(false);
		
		if(weakActivity != null)
		{
			JSONObject json = WebInterface.validateJSON(weakActivity.get(), result);
			L.debug("onTaskComplete " + String.valueOf(aSyncKilled));
			if(json != null && ! aSyncKilled)
			{
		    	if(method == ASyncGetGame)
		    	{
		    		L.debug("thread ASyncGame");
		    		JSONObject game = json.optJSONObject("game");
		    		
		    		if(game != null)
		    		{
						String tempState = game.optString("state", "");
		    			
		    			// Both states must be non-empty and differ; e.g. a cached "user" and a
		    			// fresh "opponent" trigger killTime.
		    			if(cachedState.length() > 0 && tempState.length() > 0 && !cachedState.equals(tempState))
		    			{
		    				LocalStorage.killTime("prefs_games_TimeMillis");
		    			}
		    			
			    		// The fresh response replaces the cached copy that the next handleIntent
			    		// draws.
			    		Cache.game(Integer.parseInt(gameId), json);
						
			    		loadGame(json, false);
		    		}
		    	}
		    	else if(method == ASyncStartNewGameAgainstPlayer)
		    	{ 
		    		JSONArray categoryArray = json.optJSONArray("categoryIds");
		    		int newGameId = json.optInt("gameId", 0);
		    		
		    		// Topic selection opens only when the server returns a positive game id and a
		    		// category array; otherwise nothing happens.
		    		if(newGameId > 0)
		    		{
			    		if(categoryArray != null)
			    		{
					    	Tools.startTopicActivity(this, String.valueOf(newGameId), categoryArray.toString());
			    		}
		    		}
		    	}
		    	else if(method == ASyncCancelGame)
		    	{
		    		L.debug("thread ASyncGame");
		    		JSONObject game = json.optJSONObject("game");
		    		
		    		if(game != null)
		    		{
						String tempState = game.optString("state", "");
		    			
		    			if(cachedState.length() > 0 && tempState.length() > 0 && !cachedState.equals(tempState))
		    			{
		    				LocalStorage.killTime("prefs_games_TimeMillis");
		    			}
		    			
			    		Cache.game(Integer.parseInt(gameId), json);
						
			    		loadGame(json, false);
		    		}
		    	}

		    	else if(method == ASyncAddFriend)
		    	{	
		    		((ImageView) findViewById(R.id.friend)).setImageResource(R.drawable.ss6_button_is_friend);
					isOpponentFriend = "1";
		    	}
		    	
		    	else if(method == ASyncDeleteFriend)
		    	{
		    		((ImageView) findViewById(R.id.friend)).setImageResource(R.drawable.ss6_button_plus_friend);
					isOpponentFriend = "0";
		    	}
		    	
		    	else if(method == ASyncAnswerQuestions)
		    	{
		    		((ImageView) findViewById(R.id.button_right2)).setVisibility(View.GONE);
		    		
		    		// The rest runs only if the response carries a game.
		    		JSONObject game = json.optJSONObject("game");
		    		
		    		if(game != null)
		    		{
						String tempState = game.optString("state", "");
		    			
		    			if(cachedState.length() > 0 && tempState.length() > 0 && !cachedState.equals(tempState))
		    			{
		    				LocalStorage.killTime("prefs_games_TimeMillis");
		    			}
		    			
		    			DB_PlayerAnswerDataSource datasource = new DB_PlayerAnswerDataSource(this);
		                datasource.open();
		                // Marks the stored answers submitted and then deletes them, so later loads
		                // find no answers to resend.
		                datasource.setSubmittedWithoutRound(gameId, DB_PlayerAnswerDataSource.statusSubmitted);
		        		datasource.deleteGameAnswers(gameId);
		        		datasource.close();
		    			
			    		Cache.game(Integer.parseInt(gameId), json);
			    		
			    		if(!aSyncKilled)
			    		{
			    			// Quiet reload: the screen updates without another submission attempt
			    			// or review box.
			    			loadGame(json, true);
			    		}
		    		}
		    	} 
		    	else if(method == ASyncGetOpenGameWhereMyTurn)
		    	{
					
		    		L.debug("thread ASyncGame");
		    		JSONObject game = json.optJSONObject("game");
		    		
		    		if(game != null)
		    		{
						String tempState = game.optString("state", "");
		    			
		    			if(cachedState.length() > 0 && tempState.length() > 0 && !cachedState.equals(tempState))
		    			{
		    				LocalStorage.killTime("prefs_games_TimeMillis");
		    			}
		    			
		    			// The screen switches to the returned game; gameId changes, and the cache
		    			// and display follow the new id.
		    			gameId = game.optString("gameId");
			    		Cache.game(Integer.parseInt(gameId), json);
						
			    		loadGame(json, false);
		    		}
		    	}
			}
		}
    }


	/**
	 * Handles responses that carry a bundle. A question result is saved to the local question
	 * store and shown; a groups list is cached, turned into categories and used to load the
	 * category image named in the bundle. Unlike the other overload, it does not touch the refresh
	 * spinner.
	 */
	@Override
	public void onTaskCompleted(int method, Bundle bundle, String result)
	{
		if(weakActivity != null)
		{
			JSONObject json = WebInterface.validateJSON(weakActivity.get(), result);
			
			if(json != null && ! aSyncKilled)
			{
		    	if(method == ASyncShowQuestionResult)
		    	{
		    		//save to database get question back!
		            JSONObject question = json.optJSONObject("question");
		            if(question != null) {
			            DB_Questions newQuestion = new DB_Questions();
			            // Round and question number come from the request bundle, so the question
			            // is stored under the ball that was tapped.
			            newQuestion.setRound(bundle.getInt("questionRound"));
			            newQuestion.setQuestionNumber(bundle.getInt("questionNumber"));
			            newQuestion.setQuestion(question.optString("questionStr"));
			            newQuestion.setQuestionId(question.optInt("questionId"));
			            newQuestion.setAnswer1(question.optString("answer1str"));
			            newQuestion.setAnswer2(question.optString("answer2str"));
			            newQuestion.setAnswer3(question.optString("answer3str"));
			            newQuestion.setAnswer4(question.optString("answer4str"));
			            newQuestion.setCategory(question.optInt("categoryId"));
			            newQuestion.setCorrectAnswer(question.optString("correctAnswer"));
			            newQuestion.setGameId(gameId);
			            newQuestion.setUser1(question.optInt("userAnswer"));
			            newQuestion.setUser2(question.optInt("opponentAnswer"));

			            // Stored before opening, so the next tap on the same ball can be served
			            // locally.
			            DB_QuestionsDataSource.createQuestion(this, newQuestion);
			            Tools.startShowQuestionActivity(this, newQuestion, opponentUsername, opponentProfilePic);
		            }
		    	}
		    	else if(method == ASyncLoadMyGroups)
				{
		    		Cache.cacheGroups(json.optJSONArray("groups"));
		    		
		    		Categories.createCategories(json.optJSONArray("groups"), false, getApplicationContext());
		    		
		    		// Loads the image into the view whose id fixCategoriesAndPoints saved in the
		    		// bundle.
		    		Categories.loadSmallCategory(this, bundle.getInt("categoryId") , bundle.getInt("smCategory"), (ImageView) findViewById(bundle.getInt("categoryResId")));
				}
			}
		}
	}
	
	/**
	 * Builds a non-cancelable dialog and leaves showing it to the caller. Yes jumps to an open
	 * game where it is the user's turn and no just closes; both clear isShowingBox.
	 */
	public CustomAlertDialog showReviewBoxWithoutUrl(final String text)         
    {
        final CustomAlertDialog alert = new CustomAlertDialog(this);
    	alert.setText(text);
    	alert.setCancelable(false);
    	
    	alert.setYes(new View.OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    		{
    			Sounds.buttonClick();
    			alert.dismiss();
				isShowingBox = false; //request game again
				new AsyncApiCall(ASyncGetOpenGameWhereMyTurn, SS6RunningGameActivity.this, true).execute(
						WebApi.getOpenGameWhereMyTurn(gameId));
    		}
    	});
    	
    	alert.setNo(new View.OnClickListener() 
	 	{
    		@Override
    		public void onClick(View v) 
    		{
    			Sounds.buttonClick();
    			isShowingBox = false;
				alert.dismiss();
    		}
	 	});
	 	return alert;
	 }
	
	
    /**
     * Refetches the current game on every "gameEvent" broadcast; registered only while the
     * activity is resumed.
     */
    private BroadcastReceiver myGameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	L.debug("receive game broadcast - ss6");
			new AsyncApiCall(ASyncGetGame, SS6RunningGameActivity.this, true).execute(
					WebApi.getGameASync(gameId));
        }
    };
    
    /**
     * Captures the game screen into a bitmap for sharing. onPreExecute hides the share controls
     * and banner and scrolls to the top; doInBackground only allocates a bitmap the size of the
     * layout; onPostExecute draws the layout into it on the UI thread, opens the share dialog,
     * then restores the controls, scroll position and background.
     */
    class MyAsyncTask extends AsyncTask<Void, Void, Bitmap> {
	    
	    /**
	     * Saved in onPreExecute and restored in onPostExecute.
	     */
	    private int scrollX;
	    private int scrollY;
	    
	    private MyProgressDialog progressDialog;
	    
		@Override
	    protected void onPreExecute() {
		    progressDialog = MyProgressDialog.show(SS6RunningGameActivity.this, "", "", true);
			
		    RelativeLayout ss6 = (RelativeLayout) findViewById(R.id.ss6);
		    // Set before capture so the captured image includes the background.
		    ss6.setBackgroundResource(R.drawable.ss99_background);
		    
		    TextView socialBottom = (TextView) findViewById(R.id.socialFbShare);
			ImageView socialHeader1 = (ImageView) findViewById(R.id.socialFbShareWon);
	    	ImageView socialHeader2 = (ImageView) findViewById(R.id.socialFbShareLost);
	    	RelativeLayout rlBanner = (RelativeLayout) findViewById(R.id.rlBanner);
		    
		    socialBottom.setVisibility(View.INVISIBLE);
		    socialHeader1.setVisibility(View.INVISIBLE);
		    socialHeader2.setVisibility(View.INVISIBLE);
		    rlBanner.setVisibility(View.INVISIBLE);
		    
		    ScrollView sv = (ScrollView) findViewById(R.id.ScrollView);
		    scrollX = sv.getScrollX();
		    scrollY = sv.getScrollY();
		    // Scrolling to the top and hiding the scrollbars keeps them out of the captured image.
		    sv.scrollTo(0,0);
		    sv.setHorizontalScrollBarEnabled(false);
		    sv.setVerticalScrollBarEnabled(false);
	    }

		@Override
		protected Bitmap doInBackground(Void... params) {
		    Bitmap returnedBitmap = null;

		    RelativeLayout ss6 = (RelativeLayout) findViewById(R.id.ss6);
		    // ARGB_8888 uses 4 bytes per pixel, so a 1080 x 1920 layout needs 8,294,400 bytes.
		    returnedBitmap = Bitmap.createBitmap(ss6.getWidth(), ss6.getHeight(), Bitmap.Config.ARGB_8888);
		    
		    return returnedBitmap;
		} 
		
		@Override
	    protected void onPostExecute(Bitmap ss6Bitmap) {
		    super.onPostExecute(ss6Bitmap);
		    if(ss6Bitmap != null){
			    final RelativeLayout ss6 = (RelativeLayout) findViewById(R.id.ss6);
			    // Drawing happens here on the UI thread, while the share controls and banner are
			    // still hidden.
			    ss6.draw(new Canvas(ss6Bitmap));
			    
			    Tools.presentFbShareDialogForPics(SS6RunningGameActivity.this, ss6Bitmap);
			    
			    ss6.setBackgroundResource(R.color.transparent);
		    } 
		    // Dismissed whether or not a bitmap was produced.
		    progressDialog.dismiss();
		    
		    TextView socialBottom = (TextView) findViewById(R.id.socialFbShare);
			ImageView socialHeader1 = (ImageView) findViewById(R.id.socialFbShareWon);
	    	ImageView socialHeader2 = (ImageView) findViewById(R.id.socialFbShareLost);
	    	RelativeLayout rlBanner = (RelativeLayout) findViewById(R.id.rlBanner);
		    
		    socialBottom.setVisibility(View.VISIBLE);
		    socialHeader1.setVisibility(View.VISIBLE);
		    socialHeader2.setVisibility(View.VISIBLE);
		    rlBanner.setVisibility(View.VISIBLE);
		    
		    ScrollView sv = (ScrollView) findViewById(R.id.ScrollView);
		    
		    sv.setHorizontalScrollBarEnabled(true);
		    sv.setVerticalScrollBarEnabled(true);
		    sv.scrollTo(scrollX,scrollY);
		    
		    RelativeLayout ss6 = (RelativeLayout) findViewById(R.id.ss6);
		    ss6.setBackgroundResource(R.drawable.ss99_background);
	    }
	}
}
