/*
 * Shows the user's games grouped into tabbed pager pages, keeps the lists current and opens a game
 * when one is tapped. onCreate builds the pager from the cached groups and selects the active
 * group's page, and that page is drawn from cached games. Fresh lists are fetched with
 * AsyncApiCall when a game broadcast arrives or when the group list has just been reloaded.
 * onTaskCompleted(int, Bundle, String) either asks for a group reload or redraws the page with
 * loadGames and caches the result. The aSyncKilled flag drops results that come back while the
 * screen is hidden. The static mLastClickTime debounces most buttons across the whole screen.
 */
package com.jalsavan;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.badoo.mobile.util.WeakHandler;
import com.baoyz.widget.PullRefreshLayout;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;
import com.onesignal.OneSignal;
import com.jalsavan.dbutil.DB_NotificationDataSource;
import com.jalsavan.dbutil.DB_QuestionsDataSource;
import com.jalsavan.util.CustomAlertDialog;
import com.jalsavan.util.TransparentTouchListener;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SS3GamesUpdatedActivity extends FragmentActivityJalsaVan implements  AsyncApiCallOnTaskCompleted {


	/**
	 * Rebuilt in onCreate and onResume; the receiver and the result handlers cast its referent to
	 * AsyncApiCallOnTaskCompleted and pass it as the listener of new requests.
	 */
	private WeakReference<Activity> weakActivity;
	/**
	 * Request code for the games list. onTaskCompleted(int, String) treats any other code that
	 * succeeds with "1" as a game id to open, so this value is kept apart from that path.
	 */
	private static final int ASYNC_GET_GAMES = -1;
	private static final int ASYNC_NEED_RELOAD = 99;

	/**
	 * Emptied at the start of each loadGames, filled with one entry per game button by fixButton,
	 * then cached under a key that ends with the active group id.
	 */
	private JSONArray pastUserOpponents = null;

	private final int timerSeconds = 45;
	
	private WeakHandler reloadGameNew = new WeakHandler();
	/**
	 * True from onPause/onStop until onStart/onResume; while it is set, games results are parsed
	 * but not drawn.
	 */
	private boolean aSyncKilled = false;

	/**
	 * Static value taken from the launching intent's "splash" extra and reset to 0 in onPause and
	 * onDestroy; it is only logged here.
	 */
	private static int splash = 0;

	/**
	 * Compared with each game's "state" in fixButton; any other state keeps the BOX_GO image and
	 * is counted as the user's turn in loadGames.
	 */
	static final String STATE_FINISHED = "finished";
	static final String STATE_OPPONENT = "opponent";


	/**
	 * Box images chosen by fixButton: BOX_GO by default, BOX_STOP when the state is the
	 * opponent's, BOX_IA when the game is finished.
	 */
	static final int BOX_IA = R.drawable.ss3_box_lightblue_finished_game_state;
	static final int BOX_STOP = R.drawable.ss3_box_blue_running_game_state;
	static final int BOX_GO = R.drawable.ss3_box_yellow_running_game_state;
	private static final String STATE_USER = "user";

	private AdsBanner adsBanner = null;
	private AdsNative adsNative = null;
	
	// Analytics
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Static and shared by almost every button here, so a tap within 1000 ms of the last accepted
	 * tap on any of them is ignored.
	 */
	public static long mLastClickTime = 0;
	/**
	 * Set by loadGames from the result before createRunningGamesButtons runs, which reads it to
	 * decide on the native ad row.
	 */
	private String showNativeAdBool;
	/**
	 * Created in onCreate; the page listener and the games result handler use it to find the
	 * fragment registered at a pager position.
	 */
	@SuppressWarnings("unused")
	private ViewPagerAdapter adapter;

	/**
	 * Static flag cleared on each onCreate and by the "No" button of the profile box.
	 */
	public static boolean showReviewBox = false;

	// refreshes the games list when a game broadcast arrives
	private BroadcastReceiver myGameReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			L.debug("receive game broadcast - ss3");
			LocalStorage.killTime("prefs_games_TimeMillis");
			Bundle b = new Bundle();
			// The active page's position travels with the request so the result is drawn into that
			// page's fragment and cached under it.
			b.putInt("position", getPosition());
			int showMsgBox = intent.getIntExtra("showMsgBox", 0);
			String msg = intent.getStringExtra("msg");
			int showMsgReviewBox = intent.getIntExtra("showMsgReviewBox", 0);
			String msgReview = intent.getStringExtra("msgReview");
			String reviewLink = intent.getStringExtra("reviewLink");
			L.debug("in SS3 broadcastreceiver showMsgBox: "+showMsgBox + " msg: "+msg+" showMsgReviewBox: "+showMsgReviewBox+" msgReview: "+msgReview+" reviewLink: "+reviewLink);
			// The broadcast extras are rebuilt as a JSON reply with success 1 and fed to
			// validateJSON, the same path handlePushAdIntent takes. The message and review flags
			// become JSON strings, and JSONObject.quote quotes and escapes the text values.
			WebInterface.validateJSON(SS3GamesUpdatedActivity.this, "{\"success\":1, \"showMsgBox\":\""+showMsgBox+"\", \"msg\":"+JSONObject.quote(msg)+", \"showMsgReviewBox\":\""+showMsgReviewBox+"\", \"msgReview\":"+JSONObject.quote(msgReview)+", \"reviewLink\":"+JSONObject.quote(reviewLink)+"}");
			// The reply reaches onTaskCompleted(int, Bundle, String) together with the bundle
			// above.
			new AsyncApiCall(ASYNC_GET_GAMES, b, (AsyncApiCallOnTaskCompleted) weakActivity.get(), true).execute(WebApi.getGames());
		}
	};

	@Override
	protected void attachBaseContext(Context context) {
		// Resources resolve in the locale stored in LocalStorage instead of the device default.
		super.attachBaseContext(MyContextWrapper.wrap(context, new Locale(LocalStorage.getLocale())));
	}

	/**
	 * The billing helper gets the result first; super only sees it when there is no helper or the
	 * helper reports it did not handle it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass on the activity result to the helper for handling
        if (WebInterface.mHelper != null) {
            if (!WebInterface.mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        else super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before ECLAIR the platform does not route the back key to onBackPressed, so the first
		// press (repeat count 0) is forwarded here by hand; the key is still passed on to super.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK    && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);    
	}   

	/**
	 * Back never finishes the screen directly; it asks for confirmation through the quit box.
	 */
	public void onBackPressed() {		
		CustomAlertDialog alertBox = showQuitBox();
		alertBox.show();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		weakActivity = new WeakReference<Activity>(this);
		Intent intent = getIntent();
		// The quit box's "Yes" relaunches this activity with this extra, and the new instance ends
		// the process here before any setup.
		boolean exitMe = intent.getBooleanExtra("Exit me", false);
		if (exitMe){			
			System.exit(0);
		}
		
		// Tags are deleted and sent again so push targeting follows the current user id and
		// backend language.
		OneSignal.deleteTag("language");
		OneSignal.deleteTag("userId");
		OneSignal.sendTag("userId", LocalStorage.getUserId());
		OneSignal.sendTag("language", LocalStorage.getLanguageForBackend());

		OneSignal.setSubscription(true);
		OneSignal.provideUserConsent(true);

		// A push can carry a message box or a deep link; both are handled on first launch here and
		// again in onNewIntent.
		if(this.getIntent().hasExtra("showMsgBox")){
			handlePushAdIntent();
		}

		if(this.getIntent().hasExtra("isDeepLink")){
			handlePushDeepLink();
		}

		Bundle gameNotPlayedAlready = getIntent().getExtras();
		if (gameNotPlayedAlready != null && gameNotPlayedAlready.containsKey("games")){
			String gamesChoice = gameNotPlayedAlready.getString("games");		
		}
		aSyncKilled = false;

		SS3GamesUpdatedActivity.showReviewBox = false;
		
		// Firebase
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this, "SS3", null);

		App.showSplash = false;		
		setContentView(R.layout.ss3_games);
		
		doAfterSetContentView();		
		
		// The top bar gets the debounced settings and statistics listeners.
		Tools.fixTopLayout(findViewById(R.id.topLayout), settingsListener, statisticsListener,weakActivity.get().getClass().getSimpleName());
		if(adsBanner != null) adsBanner.invoke();
			
		// The banner is placed into the screen's root layout, R.id.ss3.
		adsBanner = new AdsBanner(weakActivity.get(), LocalStorage.getBannerSS3(), R.id.ss3);
		adsBanner.display();
		
		
				
		splash = getIntent().getIntExtra("splash", 0);
		
		
		final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the system notification with id 0.
		nm.cancel(0);				
		
		// delete old notifications from db
		DB_NotificationDataSource dataSource = new DB_NotificationDataSource(weakActivity.get());
		// A database failure is only logged, so the screen still opens without the cleanup.
		try{
			dataSource.open();
			dataSource.deleteNotification(0);
			dataSource.close();
		} catch (SQLiteException  e) {
			L.debug(e.toString());		
		}

		// delete old cache database
		DB_QuestionsDataSource.deleteOld(weakActivity.get());

		LocalStorage.setGameRunning(false);
		
		// Locate the viewpager
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);

		// Set up the ViewPager with the sections adapter.
		adapter = new ViewPagerAdapter(getSupportFragmentManager(), this,fixTabs(null));

		viewPager.setAdapter(adapter);
		
		final SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
		slidingTabLayout.setDistributeEvenly(false);		
		
		 // Every tab uses a yellow indicator and a black divider, whatever its position.
		 slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

             @Override
             public int getIndicatorColor(int position) {
                 return getResources().getColor(R.color.yellow);
             }

             @Override
             public int getDividerColor(int position) {
                 return getResources().getColor(R.color.black);
             }

         });

		// Viewpager Page change listener
		final ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position)  {		
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {  				
				
			}

			@Override
			public void onPageSelected(int position) {					

				ArrayMap<Integer, Integer> groups = Cache.retrieveGroupsByPosition();
				// Positions with no group mapping are ignored. Otherwise the group becomes active
				// and its page is redrawn from the cached games with isCached true, so
				// notifications are not reloaded. A page whose fragment is not registered yet is
				// skipped.
				if(groups.containsKey(position)){
					L.debug( "position onPageSelected " +position+ " "+ groups.get(position));
					LocalStorage.setActiveGroup(groups.get(position));	
					Fragment fragment = adapter.getRegisteredFragment(position);
					if(fragment != null){
						View v = fragment.getView();
						LinearLayout ll = (LinearLayout) v.findViewById(R.id.ll);
						ll.removeAllViews();								
						loadGames(Cache.getGames(position),v,true);
					}
				}									
			}

		};	
		viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
		slidingTabLayout.setViewPager(viewPager);


		// Opens on the stored active group. onPageSelected is called by hand so the page is drawn
		// even when setCurrentItem stays on the same page and fires no event. For example, with
		// group keys [5, 8, 12] and active group 8, page 1 is selected and drawn. If the active
		// group is not found, the pager stays on page 0 and nothing is drawn from here.
		LinkedHashMap<Integer, String> groups = Cache.retrieveGroups();
		List<Integer> groupKeys = new ArrayList<Integer>(groups.keySet());
		
		for(int i = 0; i < groupKeys.size(); i++){
			if(groupKeys.get(i) == LocalStorage.getActiveGroup()){
				L.debug( "active group " +LocalStorage.getActiveGroup());
				viewPager.setCurrentItem(i);
				viewPagerPageChangeListener.onPageSelected(i);
				break;
			}
		}
		
		
	}

	/**
	 * Callers check hasExtra("showMsgBox") first, so getExtras() has data here. The notification
	 * type is "adm" when showMsgBox is 1, otherwise "adr". Stored notifications of that type with
	 * id 1 are deleted, and the system notification 1 is cancelled only when at least one row was
	 * removed. The extras then go through validateJSON like a server reply.
	 */
	private void handlePushAdIntent() {
		int showMsgBox = this.getIntent().getExtras().getInt("showMsgBox");
		String msg = this.getIntent().getExtras().getString("msg");
		int showMsgReviewBox = this.getIntent().getExtras().getInt("showMsgReviewBox");
		String msgReview = this.getIntent().getExtras().getString("msgReview");
		String reviewLink = this.getIntent().getExtras().getString("reviewLink");

		String notiType = "adr";
		if(showMsgBox == 1){
			notiType = "adm";
		}

		DB_NotificationDataSource dataSource = new DB_NotificationDataSource(this);
		dataSource.open();
		int r = dataSource.deleteNotificationType(1,notiType);
		if(r > 0){
			final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(1);				
		}				
		dataSource.close();

		L.debug("in SS3 broadcastreceiver " + "in handlePushAdIntent showMsgBox: "+showMsgBox + " msg: "+msg+" showMsgReviewBox: "+showMsgReviewBox+" msgReview: "+msgReview+" reviewLink: "+reviewLink);
		WebInterface.validateJSON(this, "{\"success\":1, \"showMsgBox\":\""+showMsgBox+"\", \"msg\":"+JSONObject.quote(msg)+", \"showMsgReviewBox\":\""+showMsgReviewBox+"\", \"msgReview\":"+JSONObject.quote(msgReview)+", \"reviewLink\":"+JSONObject.quote(reviewLink)+"}");
	}


	/**
	 * Same cleanup as handlePushAdIntent but for type "dL". The intent's "l", "s", "g" and
	 * "campaignName" extras then go to Tools.handleDeepLink, with an empty string in the fourth
	 * slot.
	 */
	private void handlePushDeepLink() {		

		DB_NotificationDataSource dataSource = new DB_NotificationDataSource(this);
		dataSource.open();
		int r = dataSource.deleteNotificationType(1,"dL");
		if(r > 0){
			final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(1);				
		}				
		dataSource.close();		
		Intent intent = getIntent();
		Tools.handleDeepLink(this, intent.getStringExtra("l"), intent.getStringExtra("s"), intent.getStringExtra("g"), "", intent.getStringExtra("campaignName"));
	}


	/**
	 * Builds tab titles in the cached group order. With a counts object, a group with a positive
	 * count gets it appended in red markup; for example, {"8": 3} turns group 8's title T into "T
	 * (<font color=...>3</font>)". Groups with a missing or zero count keep their plain title.
	 */
	private CharSequence[] fixTabs(JSONObject noGamesYourTurn) {

		LinkedHashMap<Integer, String> groups = Cache.retrieveGroups();
		List<Integer> groupKeys = new ArrayList<Integer>(groups.keySet());

		String[] titles = new String[groups.size()+1];
		for(int i = 0; i < groupKeys.size(); i++){
			int groupId = groupKeys.get(i);
			titles[i] = groups.get(groupId);
			if(noGamesYourTurn != null){
				int noOfBadgesForThisGroup = noGamesYourTurn.optInt(String.valueOf(groupId),0);
				if(noOfBadgesForThisGroup > 0){
					// Masking with 0xFFFFFF drops the alpha byte, so the format always gives six
					// hex digits; for example, 0xFFFF0000 becomes "#FF0000".
					String colorAsHex = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.red)));
					titles[i] += " (<font color=\""+colorAsHex+"\">"+ noOfBadgesForThisGroup +"</font>)";
				}
			}
		}
		return titles;
	}

	/**
	 * The start-new-game help image is shown only while LocalStorage.accessedSS3() is 3 or less.
	 * The tap-to-hide listener is installed on the overlay in every case.
	 */
	private void showHelp(int whoToPlay){               

		final RelativeLayout transparentHelp = (RelativeLayout) findViewById(R.id.transparentHelp);		
		if (LocalStorage.accessedSS3() <= 3) {
			float width2 = getResources().getDimension(R.dimen.SS3Help2Width);
			float height2 = getResources().getDimension(R.dimen.SS3Help2Height);

			ImageView imageView1 = (ImageView)findViewById(R.id.help1);
			ImageView imageView2 = (ImageView)findViewById(R.id.help2);

			imageView1.setVisibility(View.GONE);

			imageView2.setVisibility(View.VISIBLE);
			imageView2.setImageResource(R.drawable.ss3_help_start_new_game);	
			transparentHelp.setVisibility(View.VISIBLE);
			
		}
		transparentHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				transparentHelp.setVisibility(View.GONE);

			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
	}

	@Override
	public void onPause(){
		super.onPause();
		// Results that arrive from now on are dropped until onStart or onResume clear the flag.
		aSyncKilled = true;
		splash = 0;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Refreshed so later callbacks resolve to this live instance.
		weakActivity = new WeakReference<Activity>(this);
		aSyncKilled = false;
		L.debug( "Splash: " + splash);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		// The push handlers read extras through getIntent(), so the new intent must be stored
		// first.
		setIntent(intent);

		if(this.getIntent().hasExtra("showMsgBox")){
			handlePushAdIntent();
		}

		if(this.getIntent().hasExtra("isDeepLink")){
			handlePushDeepLink();
		}				
	}

	@Override
	public void onStart() {
		super.onStart();

		L.debug("JalsaVan", "ss3 register receiver");
		// Registered here and unregistered in onStop, so game broadcasts refresh the list only
		// while the screen is visible.
		LocalBroadcastManager.getInstance(this).registerReceiver(myGameReceiver, new IntentFilter(PushBroadcastReceiver.GAME_EVENT));
		aSyncKilled = false;
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		L.debug("JalsaVan", "ss3 unregister receiver");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(myGameReceiver);
		// Drops any pending callbacks on the handler before the screen goes to the background.
		reloadGameNew.removeCallbacksAndMessages(null);
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		aSyncKilled = true;
		super.onStop();
	}


	/**
	 * Wires the page's buttons, shows the chat and tournament badges, and builds the running and
	 * finished game grids from the result. It also refreshes the launcher badge and caches past
	 * opponents. Chat and tournament visibility change only for "0" or "1"; any other value leaves
	 * them as they were. A JSONException from missing keys is only printed, so the page can be
	 * left partly built.
	 */
	protected void loadGames(JSONObject gamesResult, final View v, boolean isCached) {

		ImageView newGame = (ImageView) v.findViewById(R.id.newGame);		
		newGame.setOnTouchListener(new TransparentTouchListener());
		newGame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Debounce example: a tap at 5000 ms is accepted, a tap at 5600 ms is dropped (600
				// < 1000), and a tap at 6100 ms is accepted.
				if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
					return;
				}
				mLastClickTime = SystemClock.elapsedRealtime();
				Sounds.buttonClick();			
				Tools.startNewGameActivity(SS3GamesUpdatedActivity.this);
			}
		});

		ImageView proBubble = (ImageView) v.findViewById(R.id.proBubble);
		proBubble.setOnTouchListener(new TransparentTouchListener());
		proBubble.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Sounds.buttonClick();			
				Tools.startIABActivity(SS3GamesUpdatedActivity.this, "ss3");
			}
		});

		
		ImageView chatBubble = (ImageView) v.findViewById(R.id.chatBubble);						
		if(gamesResult.optString("showChatScreen").equals("0")){
			chatBubble.setVisibility(View.INVISIBLE);
		} else if(gamesResult.optString("showChatScreen").equals("1")){
			chatBubble.setVisibility(View.VISIBLE);
		}
		
		showNativeAdBool = gamesResult.optString("showNativeAdBool","0");

		chatBubble.setOnTouchListener(new TransparentTouchListener());
		chatBubble.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
					return;
				}
				mLastClickTime = SystemClock.elapsedRealtime();
				Sounds.buttonClick();			
				Tools.startNewChatPartnersActivity(SS3GamesUpdatedActivity.this);
			}
		});

		
		int noOfTournamentBadges = gamesResult.optInt("tournamentBadges",0);
		final int noOfChatBadges = gamesResult.optInt("chatBadges",0);
		
		
		ImageView tournamentNotification = (ImageView) v.findViewById(R.id.tournamentNotification);
		tournamentNotification.setVisibility(View.INVISIBLE);
		// getNotification only maps counts from 1 to 10, so a larger count returns 0 and the icon
		// stays hidden.
		if(noOfTournamentBadges > 0 ){				
			int notificationResId = getNotification(noOfTournamentBadges);
			if(notificationResId > 0){
				Picasso.get().load(notificationResId).fit().centerInside().into(tournamentNotification);
				tournamentNotification.setVisibility(View.VISIBLE);
			}
		}		
		
		final ImageView chatBubble2 = (ImageView) v.findViewById(R.id.chatBubble2);
		if(noOfChatBadges > 0){						
			// The worker thread only posts to the view's queue, so the glow animation is set up
			// and started on the UI thread. The glowing button's click listener is attached only
			// on this platform branch.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {				
				Thread thread = new Thread(new Runnable() {
			        @Override
			        public void run() {
			            chatBubble2.post(new Runnable() {
			                @Override
			                public void run() {			                      	
								Animation mAnimation = Tools.getButtonGlowAnimation(chatBubble, chatBubble2);		                              
			                         			                                                                        
								chatBubble2.setImageResource(R.drawable.ss3_chat_button_glow);
			                    chatBubble2.setVisibility(View.VISIBLE);	                                                        
								chatBubble2.startAnimation(mAnimation);			                            
			                }
			            });
			        }

			    });

			    thread.start();	

				chatBubble2.setOnTouchListener(new TransparentTouchListener());
				chatBubble2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
							return;
						}
						mLastClickTime = SystemClock.elapsedRealtime();
						Sounds.buttonClick();			
						Tools.startNewChatPartnersActivity(SS3GamesUpdatedActivity.this);
					}
				});
			}
		}

		ImageView newTournament = (ImageView) v.findViewById(R.id.newTournament);
		if(gamesResult.optString("showTournamentScreen").equals("0")){
			newTournament.setVisibility(View.INVISIBLE);
		} else if(gamesResult.optString("showTournamentScreen").equals("1")){
			newTournament.setVisibility(View.VISIBLE);
		}
				
		newTournament.setOnTouchListener(new TransparentTouchListener());
		newTournament.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
					return;
				}
				mLastClickTime = SystemClock.elapsedRealtime();
				Sounds.buttonClick();
				Intent leaderIntent = new Intent(SS3GamesUpdatedActivity.this,TournamentsList.class);
	    		startActivity(leaderIntent);
	    		SS3GamesUpdatedActivity.this.finish();				
				
			}
		});
		
		try {

			// Reset before any buttons are built, because fixButton appends to it.
			pastUserOpponents = new JSONArray();

			String adId = gamesResult.optString("adid",null);

			// A missing "success" key throws and lands in the catch below; any value other than
			// "1" logs the user out.
			if (gamesResult.getString("success").equals("1")) {

				JSONArray games = gamesResult.getJSONArray("running");
				JSONArray finishedGames = gamesResult.getJSONArray("finished");

				// fresh (non-cached) results: reload the notifications of the running games
				if(!isCached){
					
					// Used as a set of positive game ids, so duplicate ids are requested only
					// once.
					SparseIntArray gameIdsToLoad = new SparseIntArray();
					
					for (int i = 0; i < games.length(); i++) {
						JSONObject eachGame = games.getJSONObject(i);
						int gameId =  eachGame.optInt("gameId",0);
						if(gameId > 0){
							gameIdsToLoad.put(gameId,  gameId);
						}
					}
					if(gameIdsToLoad.size() > 0)  new PushBroadcastReceiver().reloadNotifications(weakActivity.get(), gameIdsToLoad);
				}


				if (games.length() > 0) {
					createRunningGamesButtons(games, v);
				}
				if (finishedGames.length() > 0) {
					createFinishedGamesButtons(finishedGames, v);
				}

				ImageView finishedGamesString = (ImageView) v.findViewById(R.id.finished_games_string);

				finishedGamesString.setVisibility(View.GONE);							

				int badgeCount = 0;

				// Counts running games whose state is neither the opponent's turn nor finished.
				// For example, states [user, opponent, user] plus 2 tournament badges give a
				// launcher badge of 4.
				for (int i = 0; i < games.length(); i++) {
					JSONObject tempGame = games.getJSONObject(i);
					if(!tempGame.getString("state").equals("opponent") && !tempGame.getString("state").equals("finished")){
						badgeCount++;
					}							
				}

				ShortcutBadger.applyCount(weakActivity.get(), badgeCount+noOfTournamentBadges);
				// The key carries the active group id; group 8, for example, is stored under
				// "prefs_user_past_opponents8".
				LocalStorage.cacheJSONArray(pastUserOpponents, "prefs_user_past_opponents"+LocalStorage.getActiveGroup());

			} else {
				Tools.showAccountActivityAndLogout(SS3GamesUpdatedActivity.this);
			}
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}

	}

	/**
	 * Debounced through the shared mLastClickTime, like the statistics listener below.
	 */
	private View.OnClickListener settingsListener = new View.OnClickListener() {
		public void onClick(View v) {
				if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
					return;
				}
			mLastClickTime = SystemClock.elapsedRealtime();
			Sounds.buttonClick();			
			Tools.startSettingsActivity(weakActivity.get());
		}
	};

	private View.OnClickListener statisticsListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();
			Sounds.buttonClick();			
			Tools.startStatisticsActivity(weakActivity.get(), "");
		}
	};
	

	
	@Override
	public void onDestroy() {	
		// Set first so any result still in flight is dropped while the screen tears down.
		aSyncKilled = true;         
		L.debug( "SS3 Destroy");
		
		if(adsBanner != null) adsBanner.invoke();
		if(adsNative != null) adsNative.invoke();
		
		splash = 0;
		pastUserOpponents = null;
		
		// Releases the drawables under the root layout before the explicit garbage collection.
		Tools.unbindDrawables(findViewById(R.id.ss3));
		// call garbage collector
		System.gc();
		
		super.onDestroy();
	}
	
	/**
	 * Lays out running games two per row, starting a new row at each even index. The first game's
	 * "whoToPlay" (default 2) goes to showHelp when the page has the help view. With three games,
	 * game 0 and game 1 fill row A, the ad row follows if enabled, game 2 opens row B, and an
	 * invisible filler completes row B so the lone button keeps half the width. Callers pass a
	 * non-empty array, since element 0 is read first.
	 */
	private void createRunningGamesButtons(JSONArray games,View v) {

		try {
			JSONObject firstGame = (JSONObject) games.get(0);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	
				ImageView comicalCallout = (ImageView) v.findViewById(R.id.help1);
				if (comicalCallout != null) {
					showHelp(firstGame.optInt("whoToPlay", 2));
				}
			}
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			LinearLayout ll = (LinearLayout) v.findViewById(R.id.ll);
			ll.removeAllViews();
			LinearLayout ll2 = null;			
			if (games.length() > 0) {
				for (int i = 0; i < games.length(); i++) {
					if(isOdd(i) == false) {
						ll2 =(LinearLayout) inflater.inflate(R.layout.games_linear_layout, ll,false); 
						ll.addView(ll2);
					}
					
					JSONObject game = games.getJSONObject(i);	
					
					View gameBtn2 = inflater.inflate(R.layout.games_game_button2, ll, false);           
					ll2.addView(gameBtn2);
	
					fixButton(gameBtn2, game);  
					
					// The native ad row goes in once, after the first full row, and only when
					// there are at least two games. It is added hidden, and any previous native ad
					// is released before the new one takes the container.
					if(i == 1 && showNativeAdBool.equals("1")){
						LinearLayout ll2a =(LinearLayout) inflater.inflate(R.layout.games_linear_layout_ad, ll,false);
						ll2a.setVisibility(View.GONE);
						ll.addView(ll2a);
						
						ll2a.removeAllViews();
						
						if(adsNative != null) adsNative.invoke();
						adsNative = new AdsNative((Activity) v.getContext(), LocalStorage.getNativeSS3(), ll2a);
						adsNative.display();
						
					}
					
					
				}
				if(isOdd(games.length())) {		
					
					View gameBtn2 = inflater.inflate(R.layout.games_game_button2, ll, false); 
					ll2.addView(gameBtn2);
					gameBtn2.setVisibility(View.INVISIBLE);					
				}
			}
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Gives a game button its listener. The sound plays before the debounce check. The game id is
	 * read from the JSON tag set by fixButton and sent as the request code, so a successful reply
	 * arrives in onTaskCompleted(int, String), which opens that game.
	 */
	View.OnClickListener getOnClickDoSomething(final View button) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();		
				JSONObject gameJson = (JSONObject) button.getTag();
				try {
				
					if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
						return;
					}
					mLastClickTime = SystemClock.elapsedRealtime();
					
					int gameId = Integer.parseInt(gameJson.getString("gameId"));
					new AsyncApiCall(gameId, SS3GamesUpdatedActivity.this, true).execute("");					
		

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	};
	
	/**
	 * Fills the finished-games container two per row, in the same pattern as the running grid,
	 * only when that container exists. A bad entry is skipped on its own, but the row for its
	 * index is still created. With one finished game, its row also gets an invisible filler.
	 */
	private void createFinishedGamesButtons(JSONArray games, View v) {
		LinearLayout fg2 = (LinearLayout) v.findViewById(R.id.fg);
		if (fg2 != null) {
			fg2.setVisibility(View.VISIBLE);
			fg2.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			LinearLayout ll2 = null;
			
			for (int i = 0; i < games.length(); i++) {
				if(isOdd(i) == false) {				
					ll2 = (LinearLayout) inflater.inflate(R.layout.games_linear_layout, fg2,false);
					fg2.addView(ll2);
				}
				try {
					JSONObject game = games.getJSONObject(i);

					View gameBtn2 = inflater.inflate(R.layout.games_game_button2, fg2, false);	
					ll2.addView(gameBtn2);
					fixButton(gameBtn2, game);
					

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
			}
			
			if(isOdd(games.length())) {	
				View gameBtn2 = inflater.inflate(R.layout.games_game_button2, fg2, false);
				ll2.addView(gameBtn2);
				gameBtn2.setVisibility(View.INVISIBLE);			
			}
		}
	}
	
	/**
	 * Needs pastUserOpponents to be non-null, which loadGames ensures. The game JSON is stored as
	 * the view tag for the click handler.
	 */
	private void fixButton(final View button, final JSONObject game) throws JSONException {

		button.setTag(game);
		button.setClickable(true);

		ImageView box = (ImageView) button.findViewById(R.id.box);
		box.setImageResource(BOX_GO);

		if (game.getString("state").equals(STATE_OPPONENT)) {
			box.setImageResource(BOX_STOP);
		} else if (game.getString("state").equals(STATE_FINISHED)) {
			box.setImageResource(BOX_IA);
		}

		String chatMsgs = game.optString("chatMessages", "0");
		int showNotification = 0;
		// "9plus" maps to 10, the last entry getNotification accepts; any other value is parsed as
		// a plain integer.
		if (chatMsgs.equals("9plus")) {
			showNotification = 10;
		} else {
			showNotification = Integer.parseInt(chatMsgs);
		}

		ImageView notification = (ImageView) button.findViewById(R.id.notification);	
		notification.setVisibility(View.INVISIBLE);
		if(showNotification > 0) {	
			try {
				int notificationResId = 0;
				notificationResId = getNotification(showNotification);

				if(notificationResId > 0){
					Picasso.get().load(notificationResId).fit().centerInside().into(notification);
					notification.setVisibility(View.VISIBLE);
				}
			} catch (IllegalArgumentException ee){
				
			}						
		}

		View profilePic = button.findViewById(R.id.avatarLayout);
		Avatar avatar = new Avatar(this,profilePic);
		avatar.setAvatar(game.getInt("avatarIdOpponent"));
		
		avatar.setBadge(game.optInt("avatarBadgeIdOpponent"));		
		avatar.setProfilePic(game.optString("opponentProfilePic"),game.optString("opponentUsername"));

		TextView username = (TextView) button.findViewById(R.id.username);
		TextView turn = (TextView) button.findViewById(R.id.turn);
		
		// Finished games are greyed out. The badge is set again after setInactive so it is shown
		// on the inactive avatar.
		if (game.getString("state").equals("finished")) {
			username.setTextColor(getResources().getColor(R.color.dark_grey));
			turn.setTextColor(getResources().getColor(R.color.dark_grey));
			avatar.setInactive();	
			avatar.setBadge(game.optInt("avatarBadgeIdOpponent"));				
		}
		
		final String opponentUsername = game.getString("opponentUsername");		
		username.setText(opponentUsername);
		
		// Tapping the avatar opens ss16 for this opponent, with gameId and tournamentId "0" and a
		// return to ss3.
		profilePic.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				
				Sounds.buttonClick();
				Bundle b = new Bundle();
				b.putString("username", opponentUsername);
				b.putString("gameId", "0");
				b.putString("tournamentId", "0");
				b.putString("returnTo", ActivityLoader.ss3);
				ActivityLoader.load(SS3GamesUpdatedActivity.this,ActivityLoader.ss16, b);					


			}
		});

		float f = getResources().getDimension(R.dimen.shorten_textsize);
		// Names of 15 to 18 characters get the smaller text size. Longer names are also cut to 14
		// characters plus "...", so a 20-character name shows as 17 characters.
		if(opponentUsername.length() > 14 && opponentUsername.length() <= 18){    				
			username.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
		}else if(opponentUsername.length() > 18){
			username.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
			
			String shortenUsername = opponentUsername.substring(0, 14) + "...";
			username.setText(shortenUsername);				
		}

		turn.setText(game.getString("boxText"));

		button.setOnClickListener(getOnClickDoSomething(button));		

		// Records this opponent for the past-opponents cache that loadGames writes.
		JSONObject jsonPastOpp = new JSONObject();
		jsonPastOpp.put("opponentUsername", opponentUsername);
		jsonPastOpp.put("avatarIdOpponent", game.getInt("avatarIdOpponent"));
		jsonPastOpp.put("avatarBadgeIdOpponent", game.optInt("avatarBadgeIdOpponent",0));
		jsonPastOpp.put("opponentProfilePic", game.optString("opponentProfilePic"));
		
		pastUserOpponents.put(jsonPastOpp);
	}
	/**
	 * Reply from a game-open or group-reload request. When the reply is "1" and the code is not
	 * ASYNC_GET_GAMES, the code is a game id: taps are blocked on rl and on each direct child of
	 * both grids, and the game activity starts. For ASYNC_NEED_RELOAD, the groups are cached and
	 * each group's categories are rebuilt; a bad group is logged and skipped. The games list is
	 * then fetched again for the current position.
	 */
	@Override
	public void onTaskCompleted(int code, String result) {		
		
		if (result.equals("1")) {			
			
			if(code != ASYNC_GET_GAMES){
				RelativeLayout rl = (RelativeLayout) SS3GamesUpdatedActivity.this.findViewById(R.id.rl);
				if(rl != null) rl.setEnabled(false);
	
				LinearLayout running = (LinearLayout) SS3GamesUpdatedActivity.this.findViewById(R.id.ll);
				if(running != null){
					for (int i = 0; i < running.getChildCount(); i++) {
						View child = running.getChildAt(i);
						child.setEnabled(false);
						child.setClickable(false);
					}
				}					
	
				LinearLayout finished = (LinearLayout) SS3GamesUpdatedActivity.this.findViewById(R.id.fg);
				if(finished != null){
					for (int i = 0; i < finished.getChildCount(); i++) {
						View child = finished.getChildAt(i);
						child.setEnabled(false);
						child.setClickable(false);
					}
				}		            		            
	
				Tools.startGameActivity(SS3GamesUpdatedActivity.this, String.valueOf(code), true);
			}
		}
				
		else if(code == ASYNC_NEED_RELOAD){
			L.debug( "ss3 " + ASYNC_NEED_RELOAD);		

			JSONObject categoriesAndGroups = WebInterface.validateJSON(weakActivity.get(), result);
			JSONArray groups = categoriesAndGroups == null ? null : categoriesAndGroups.optJSONArray("groups");
			// If the reply does not validate or has no "groups" array, the games list is not
			// refetched.
			if (groups == null) return;
			Cache.cacheGroups(groups);

			for (int i = 0; i < groups.length(); i++) {	
				try {
					JSONObject group = groups.getJSONObject(i);
					int groupId = group.getInt("id");									
					L.debug( "ss3 groupId " + groupId);
					Categories.createCategoriesFromQuestionCategories(group.getJSONArray("questionCategories"), groupId, true, this);
				} catch (JSONException e) {					
					e.printStackTrace();
				}
			}			             
			Bundle b = new Bundle();
			b.putInt("position", getPosition());			
			new AsyncApiCall(ASYNC_GET_GAMES, b, (AsyncApiCallOnTaskCompleted) weakActivity.get(), true).execute(WebApi.getGames());
		} 

	}

	/**
	 * Scans positions 0 to size-1 and returns the first one whose group is the active group, or 0
	 * when there is none. For example, {0:5, 1:8, 2:12} with active group 8 gives 1.
	 */
	private int getPosition(){
		int pos = 0;
		ArrayMap<Integer, Integer> groups = Cache.retrieveGroupsByPosition();
		for(int i = 0; i < groups.size(); i++){
			if(groups.get(i) == LocalStorage.getActiveGroup()){
				pos = i;
				break;
			}
		}
		return pos;
	}
	/**
	 * Games-list reply. If the server sets needReload to 1, the groups are fetched instead, and
	 * onTaskCompleted(int, String) refetches the games afterwards. Otherwise the tab titles get
	 * turn counts, and the page at the bundled position stops refreshing and is redrawn with
	 * isCached false, so running games' notifications are reloaded. The result is then cached
	 * under that position for onPageSelected. If the fragment, its view or the refresh layout is
	 * missing, the result is neither drawn nor cached.
	 */
	@Override
	public void onTaskCompleted(int code, Bundle b, final String result) {	
																					
		if(weakActivity != null){																										
			JSONObject gamesResult = WebInterface.validateJSON(weakActivity.get(), result);
			if (gamesResult == null || aSyncKilled) return;  // it should never be null but it can happen

			if (code == ASYNC_GET_GAMES) {  
				
				if(gamesResult.optInt("needReload",0) == 1){
					
					new AsyncApiCall(ASYNC_NEED_RELOAD, this, false).execute(WebApi.getMyGroups());
					
				} else {

					JSONObject noGamesYourTurn = gamesResult.optJSONObject("noGamesYourTurn");
					if(noGamesYourTurn != null){
						CharSequence[] cs = fixTabs(noGamesYourTurn);
						SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
						slidingTabLayout.updateText(cs);
					}										                   	

					int position = (int) b.get("position");
					Fragment fragment = adapter.getRegisteredFragment(position);
					View v = null;
					if(fragment != null) v = fragment.getView();

					if(v != null){

						PullRefreshLayout mSwipeRefreshLayout = (PullRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
						if(mSwipeRefreshLayout != null){

							mSwipeRefreshLayout.setRefreshing(false);

							LinearLayout ll = (LinearLayout) v.findViewById(R.id.ll);
							ll.removeAllViews();  		                

							loadGames(gamesResult, v, false);

							Cache.games(position, gamesResult);

						}					
					}
				}

			}
		}
	}
		
	
	/**
	 * Counts from 1 to 10 map to entry count-1 of R.array.notification (10 gives index 9);
	 * anything else gives 0, which callers treat as "show nothing". The TypedArray is recycled
	 * after the single lookup.
	 */
	private int getNotification(int whatToShow) {

		int notificationResId = 0;
		if (whatToShow >= 1 && whatToShow <= 10) {

			TypedArray ta = getResources().obtainTypedArray(
					R.array.notification);

			notificationResId = ta.getResourceId(whatToShow - 1, 0);
			ta.recycle();
		}

		return notificationResId;
	}

	
	/**
	 * The dialog cannot be dismissed by back or outside taps. "Yes" opens ss16 for the signed-in
	 * user's own username with a return to ss3; "No" only clears showReviewBox.
	 */
	public CustomAlertDialog showProfileBox(String msg, String msgReview) {
		
		final CustomAlertDialog alert = new CustomAlertDialog(this);

		alert.setText(msg);
		alert.setCancelable(false);
		alert.setYes(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				Sounds.buttonClick();
				alert.dismiss();
				
				Bundle b = new Bundle();
				b.putString("username", LocalStorage.getUsername());				
				b.putString("gameId", "0");
				b.putString("returnTo", ActivityLoader.ss3);
				ActivityLoader.load(SS3GamesUpdatedActivity.this,ActivityLoader.ss16, b);	
			}
		});
		alert.setNo(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				Sounds.buttonClick();
				alert.dismiss();
				SS3GamesUpdatedActivity.showReviewBox = false;
			}

		});
			
		return alert;
		
	}
	/**
	 * The dialog cannot be cancelled. "Yes" finishes this screen and relaunches it with CLEAR_TOP
	 * and the "Exit me" extra, which onCreate answers by ending the process; "No" only dismisses.
	 */
	public CustomAlertDialog showQuitBox() {
		String msg = getString(R.string.ss3_quit);
		final CustomAlertDialog alert = new CustomAlertDialog(this);

		alert.setText(msg);
		alert.setCancelable(false);
		alert.setYes(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				Sounds.buttonClick();
				alert.dismiss();
				
				
				Intent intent = new Intent(SS3GamesUpdatedActivity.this.getApplicationContext(), SS3GamesUpdatedActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
				intent.putExtra("Exit me", true);	
				SS3GamesUpdatedActivity.this.startActivity(intent);
				SS3GamesUpdatedActivity.this.finish();
			}
		});
		alert.setNo(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				Sounds.buttonClick();
				alert.dismiss();
			}

		});
	
		return alert;
	}

	private static boolean isOdd(int i) {
		// Tests the lowest bit, so 3 gives true and 4 gives false; negative odd numbers also give
		// true.
		return (i & 1) != 0;
	}
	
	
}
