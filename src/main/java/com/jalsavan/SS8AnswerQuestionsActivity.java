package com.jalsavan;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.badoo.mobile.util.WeakHandler;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalsavan.dbutil.DB_PlayerAnswerDataSource;
import com.jalsavan.dbutil.DB_PlayerAnswers;
import com.jalsavan.dbutil.DB_Questions;
import com.jalsavan.dbutil.DB_QuestionsDataSource;
import com.jalsavan.util.RoundedTransformation;
import com.jalsavan.util.ViewCache;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SS8AnswerQuestionsActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {
	
	/**
	 * Request ids for the two calls. ASyncAnswerQuestions stays 0 by default, which keeps it
	 * distinct from ASyncGetQuestions.
	 */
	private static int	ASyncAnswerQuestions;
	private static int	ASyncGetQuestions 		= 2;
	
	private static int SPLASH_TIME_OUT 			= 5000;
	
	// Delay between button click and the new question splash screen
	private static int NEW_GAME_DELAY 			= 1000;
	
	// Delay between button click and select question
	private static int ANSWER_DELAY 			= 1000;
	
	// Default time to answer, in milliseconds
	private static int DEFAULT_GAME_TIME		= 18000;	
	
	// clock tick (amount of timer fired before it returns to 0 seconds left)
	private static int CLOCK_TICK_MILLIS		= 200;	
	
	private CountDownTimer	countDown			= null;
	
	// Ads
	private AdsInterstitial adsInterstitial		= null;
    
	// Store information from the server
	private String round;
	private String gameId;
	private int roundToShow						= 0;
		
	// Game time is required to update correctly
	private int realGameTime					= 0;
	
	// Provide opponent name when display result
	private String opponentUsername;

	// Opponent profile pic
	private String opponentProfilePic;
	
	// Stop time keep ticking during a phone call
	boolean countDownRunning					= false;
	/**
	 * Static, so it survives the activity. -1 means there is no clock to resume; otherwise it
	 * holds the milliseconds left at the last tick.
	 */
	public static long countDownTimeLeft		= -1;
	public long currentTimeOnPause				= -1;

	// Flags
	boolean callInProgress						= false;
	
	// Handle the splash screen between each category
	private WeakHandler topicSplashHandler		= null;
	private Runnable topicSplashRunnable		= null;
	
	// Ugly but need to be kill immediately	
	private boolean aSyncKilled					= false;
	
	// Store questions
	private JSONObject questionsToShow;
	
	// Store answers
	private SparseArray<String> answers			= new SparseArray<String>();
	
	// Highlight the selected answer
	private Map<String, Integer> colorFrame		= new HashMap<String, Integer>();
	
	// Answer box
	private SparseIntArray answerBox			= new SparseIntArray();
	private SparseIntArray opponentAnswers		= new SparseIntArray();
	private SparseIntArray colorBox				= new SparseIntArray();
	
	// Prevent user to click twice on the category / image
	int clicksOnCategory						= 0;
	
	// WeakReference <Activity>
	private WeakReference<Activity> weakActivity;
	
	// Firebase analytics
	private FirebaseAnalytics mFirebaseAnalytics;	
	
	// If user time is up
	int answerTimeUp							= 5;
	
	// Animate wheel
	private TypedArray clockRes;
	
	// ViewCache
	private ViewCache viewCache 				= new ViewCache(this);	
	
	@Override		
	protected void attachBaseContext( Context newBase ) {
		// Wraps the base context with the locale from LocalStorage so resources load in that
		// language.
		super.attachBaseContext( MyContextWrapper.wrap( newBase, new Locale(LocalStorage.getLocale()) ) );
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// WeakReference
		weakActivity			= new WeakReference<Activity>(this);
		
		// Images for the clock
		if ( clockRes != null )
			clockRes.recycle();
		// Obtained before any timer is recreated below, because createTimer reads its length and
		// the ticks read its images.
		clockRes				= getResources().obtainTypedArray(R.array.dynamic_clock);
		
		// Allow async results again
		aSyncKilled					= false;
		
		L.debug("onResume");
		L.toast(getApplicationContext(), "onResume time left:" + countDownTimeLeft);
		
		// Phone state listener
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager != null) 
        	mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        
        if ( topicSplashHandler != null ) {
        	topicSplashHandler.removeCallbacksAndMessages(null);
        	// The splash restarts from the full SPLASH_TIME_OUT, not from what was left of it. The
        	// handler is only non-null while the topic splash is showing, since finishTopic clears
        	// it.
        	topicSplashHandler.postDelayed(topicSplashRunnable, SPLASH_TIME_OUT);
        }

        // The static time left is above -1 only while a question's clock was running when the
        // screen went away. During a ringing call the restart is left to the phone listener, so it
        // is skipped here.
        if ( countDownTimeLeft > -1 && !callInProgress ) {
        	long sleepTime		= System.currentTimeMillis() - currentTimeOnPause;
			L.debug("JalsaVan", "Sleep was " + String.valueOf(TimeUnit.MILLISECONDS.toSeconds(sleepTime)) + " sec " + sleepTime);
			
			// If the pause was longer than the time left, restart with a short timer
			long newTimeToShow			= countDownTimeLeft - sleepTime;
			// Example: 9000 ms left and a 4000 ms pause give 5000 ms. A 12000 ms pause gives
			// -3000, which is replaced by 400 ms, so the clock still runs out through
			// onTimerFinished and the round moves on.
			if ( newTimeToShow <= 0 )
				newTimeToShow			= CLOCK_TICK_MILLIS * 2;
			
			createTimer(newTimeToShow);
		}
	}
	
    @Override
    protected void onDestroy() {
        L.debug("onDestroy");
        
        // The app is killed, don't do anything from the asyncCall
        aSyncKilled			= true;
        callInProgress		= false;
        
        cancelTimer();
        // Undoes what onCreate set up: the game-running flag here and the dismissed notifications
        // just below.
        LocalStorage.setGameRunning(false);
        
        // Reload the notifications dismissed while playing
        reloadAllNotifications(weakActivity.get());
        
        // Viewcache
        viewCache.destroy();
        
        // Free memories
        Tools.unbindDrawables(findViewById(R.id.ss8_root));
        System.gc();	
        
        super.onDestroy();
    }
   
	@Override
	public void onPause() {
		// With aSyncKilled set below, startGame, clearGame, delayAndStartNewGame and incoming
		// responses stop touching the screen until onResume clears it.
		super.onPause();
		
		// Ugly but need to be kill immediately
		aSyncKilled			= true;
		
		// Stop the topic splash
		if ( topicSplashHandler != null )
			topicSplashHandler.removeCallbacksAndMessages(null);
		
		if ( countDownRunning ) {
			// Record when the app enter sleep because we need to get the amount slept between onPause and onResume
			currentTimeOnPause	= System.currentTimeMillis();
		}
		
		// Free memories
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
        	clockRes.recycle();
        	clockRes = null;
        }
		
		//Cancel the timer
        cancelTimer();
        
        // Stop listening to the call state
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
        	// Unregistered so call states while the screen is away do not restart the clock.
        	// onResume registers it again.
        	telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        L.debug("onPause");   
	}
	
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
	    @Override
	    public void onCallStateChanged(int state, String incomingNumber)
	    {			
	        // Ringing cancels the clock but keeps countDownTimeLeft, so the question resumes with
	        // the same time left once the state returns to idle.
	        if (state == TelephonyManager.CALL_STATE_RINGING)
	        {
	        	L.toast(getApplicationContext(), "ringing time left:" + countDownTimeLeft);
	        	
	        	cancelTimer();
	        	callInProgress 		= true;
	        }
	        else if (state == TelephonyManager.CALL_STATE_IDLE)
	        {
	        	L.toast(getApplicationContext(), "idle time left:" + countDownTimeLeft);
	        	
	        	// Resume when user hung up
	        	if ( callInProgress && countDownTimeLeft > -1 ) {
	        		// Restarts only if this listener saw the ring and the clock had time left. An
	        		// idle report on its own starts nothing.
	        		createTimer(countDownTimeLeft);
	        	}
	        	callInProgress = false;
	        }
	        else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
	        {
	        	L.toast(getApplicationContext(), "off hook");
	        	
	        	// Answering a call abandons the question. The timer stops, aSyncKilled halts
	        	// pending steps and responses, and the player returns to the game screen.
	        	cancelTimer();
	        	
	        	aSyncKilled				= true;
	        	Tools.startGameActivity(weakActivity.get(), gameId, false);
	        }
	        super.onCallStateChanged(state, incomingNumber);
	    }
	};
	
	@Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        
        // WeakReference
     	weakActivity			= new WeakReference<Activity>(this);
       
        callInProgress			= false;
        currentTimeOnPause 		= -1;
        // countDownTimeLeft is static and outlives the activity. Resetting it keeps onResume from
        // restarting a clock left over from an earlier instance.
        countDownTimeLeft 		= -1;
        
        setContentView(R.layout.ss8_answer_game);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Allow async results
        aSyncKilled				= false;
        
        // Layout to handle several resolution
        Tools.fixTopLayout(findViewById(R.id.topLayout), null, null, weakActivity.get().getClass().getSimpleName());
        
        // Pull the username layout up when the tournament mode is above 1
        if ( LocalStorage.getTournamentMode() > 1 ) {
        	RelativeLayout usernameLayout	= (RelativeLayout) findViewById(R.id.usernameLayout);
        	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) usernameLayout.getLayoutParams();
        	
        	int left					= 0;
        	// -15 dp converted to pixels. On a density-2 screen this is -30 px.
        	int top						= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -15, getResources().getDisplayMetrics());
        	int right					= 0;
        	int bottom					= 0;
        	
        	params.setMargins(left, top, right, bottom);

        	usernameLayout.setLayoutParams(params);
        }

        // Firebase analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        
        // reporting screen views
        mFirebaseAnalytics.setCurrentScreen(this, "SS8", null);
                
        // Answer box
        getAnswerBox();
        getOpponentAnswer();
        getColorBox();
        getColorRessources();
        
        LocalStorage.setGameRunning(true);
        
        // Dismiss all notifications while playing
        dismissAllNotifications(weakActivity.get());
        
        // Get values
        String adid						= getIntent().getExtras().getString("adid");
        round							= getIntent().getExtras().getString("round");
        gameId							= getIntent().getExtras().getString("gameId");
        opponentUsername				= getIntent().getExtras().getString("opponentUsername");
        opponentProfilePic				= getIntent().getExtras().getString("opponentProfilePic", "");
        
    	// Ads
    	if ( adid != null && adid.length() > 0 ) {
	    	// One interstitial per adid. A different adid invokes the old one before a new
	    	// instance is loaded.
	    	if ( adsInterstitial == null ) {
				adsInterstitial		= AdsInterstitial.getInstance(weakActivity.get(), adid);
				adsInterstitial.loadInterstitial(false);
			}
			else if ( !adsInterstitial.adid.equals(adid) )  {
				// New adid
				adsInterstitial.invoke();
				
				adsInterstitial		= AdsInterstitial.getInstance(weakActivity.get(), adid);
				adsInterstitial.loadInterstitial(false);
			}
    	}
		
        // Questions may come with the intent, otherwise they are fetched from the server
        String questions				= getIntent().getExtras().getString("questions");

        setProfilePic(getIntent().getExtras().getString("avatarIdOpponent"));
        
        // Debug
        L.toast(getApplicationContext(), "adid:" + adid);
        
		// Fix what the user see on the screen
        Tools.fixUsernameForTextView(viewCache.findTextViewById(R.id.vs_username), opponentUsername).setTypeface(Fonts.returnFont(weakActivity.get(), "fonts/roboto_bold.ttf"));
        
        roundToShow			= 0;
        
        answers.clear();
        DB_PlayerAnswerDataSource datasource 	= new DB_PlayerAnswerDataSource(weakActivity.get());
        datasource.open();
		DB_PlayerAnswers dbAnswers										= datasource.getGameAnswers(gameId);
		// No stored answers means a fresh round, so a record is created for it. Otherwise play
		// resumes at the last round played with the answers already given. round must be a decimal
		// number for Integer.parseInt.
		if ( dbAnswers == null ) {
			datasource.createGameAnswers(gameId, Integer.parseInt(round));
		}
		else {
			// Check which round the user gave answer
			roundToShow 												= DB_PlayerAnswerDataSource.returnLastRoundToPlay(dbAnswers);
			
			// Fix the answers
			answers														= DB_PlayerAnswerDataSource.fixAnswers(dbAnswers, answers);
		}
		datasource.close();		
			
		// Questions
		if ( questions != null && questions.length() > 0 ) {
			// These values exist, display them
			try {
				displayTopic(new JSONObject(questions));
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		else {
			// These values don't exist, need to call the getQuestions() with the gameId to populate the questions
	    	AsyncApiCall api 		= new AsyncApiCall(ASyncGetQuestions, (AsyncApiCallOnTaskCompleted) weakActivity.get(), true, getString(R.string.progress_get_questions));
			api.execute(WebApi.getQuestions(gameId, round));
		}
    }
	
	// Set profile pic to Avatar avatarIdOpponent
	private void setProfilePic(String avatarIdOpponent) {
		ImageView avatarProfilePic	= (ImageView) findViewById(R.id.avatarProfilePic);		
		// Adding 0.5 before the cast rounds to the nearest pixel, for example 63.6 becomes 64.
		int imageSize 				= (int) (getResources().getDimension(R.dimen.avatarProfileMedium) + 0.5f);
		
		// A profile picture takes precedence over the avatar. opponentProfilePic defaults to ""
		// when the intent has none.
		if ( !"".equals(opponentProfilePic) ) {			
			Picasso.get().load(WebApi.getPicAvatar(opponentProfilePic))
				.resize(imageSize, imageSize)
				.transform(new RoundedTransformation(imageSize/2, 0))
				.into(avatarProfilePic);
		}
		else if ( avatarIdOpponent != null && avatarIdOpponent.length() > 0 ) {
			// if the user does not pick a profile pic, display Avatar
			// The first digit of the avatar id is the gender
			if ( avatarProfilePic != null ) {					
				avatarProfilePic.setVisibility(View.VISIBLE);
				String gender			= avatarIdOpponent.substring(0, 1);
				
				L.debug("gender avatarId:" + gender);
			    // Only an id starting with "2" gets the female avatar; any other first digit gets
			    // the male one.
			    if(gender.equals("2")) {			    	
			    	Picasso.get().load(R.drawable.ss99_avatar_neutral_id_female2)
			    		.resize(imageSize, imageSize)
						.transform(new RoundedTransformation(imageSize/2, 0))
						.into(avatarProfilePic);		
			    }
			    else {
			    	Picasso.get().load(R.drawable.ss99_avatar_neutral_id_male2)
			    		.resize(imageSize, imageSize)
						.transform(new RoundedTransformation(imageSize/2, 0))
						.into(avatarProfilePic);
			    }
			}
		}
		else {
			avatarProfilePic.setVisibility(View.INVISIBLE);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void displayTopic(JSONObject questions) {		
		/**
		 * Convert the string received from the server to questions objects
		 */
		JSONObject oQuestion			= questions.optJSONObject("q1");
		// Nothing is shown if the set has no q1, and questionsToShow keeps its previous value.
		if ( oQuestion != null ) {
			// Hide the answer box
			hideAnswerBox();
			
			// Get the category id from the servers question
			int categoryId 				= oQuestion.optInt("categoryId");;
			L.debug(categoryId+"");
			
			// Save it's value, it will be used when a question is displayed
			questionsToShow				= questions;
			
			// Display the category image
			ImageView categoryImage 	= viewCache.findImageViewById(R.id.category);
			Categories.getCategoryForSS8(weakActivity.get(), categoryId, categoryImage);					
			viewCache.findRelativeLayoutById(R.id.transparentOverlay).setVisibility(View.VISIBLE);
			
			// Background changes based on the category
			int background					= Categories.getCategoryBackgroundForSS8(this, categoryId);
			if ( background != -1 ) {
				// Change background to the selected background according to the category
				doAfterSetContentView(background);
			}
			else{
				doAfterSetContentView();
			}
			
			topicSplashHandler		= new WeakHandler();
			topicSplashRunnable	= new Runnable() {	
				public void run() {
					finishTopic();
				}
			};
			// The splash ends by itself after SPLASH_TIME_OUT unless the category is tapped first.
			topicSplashHandler.postDelayed(topicSplashRunnable, SPLASH_TIME_OUT);
			
			// Display the category image
			categoryImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Prevent double click, when the category is clicked, start the game for real
					clicksOnCategory += 1;
					if ( clicksOnCategory > 1 ) {
						return;
					}
									
					// Removing the queued runnable stops finishTopic from running a second time
					// when the timeout fires.
					if ( topicSplashHandler != null )
						topicSplashHandler.removeCallbacksAndMessages(null);
					
					finishTopic();
				}
			});				
		}
	}
	
	private void finishTopic() {
		viewCache.findRelativeLayoutById(R.id.transparentOverlay).setVisibility(View.GONE);
		
		topicSplashHandler 		= null;
		topicSplashRunnable		= null;
				
		/**
		 * Start the game
		 */		
		startGame();
	}
	
	@SuppressWarnings("deprecation")
	private void showAnswerBox() {
		RelativeLayout answerBox		= viewCache.findRelativeLayoutById(R.id.answerBox);
		answerBox.setVisibility(View.VISIBLE);
	}
	
	@SuppressWarnings("deprecation")
	private void hideAnswerBox() {
		RelativeLayout answerBox		= viewCache.findRelativeLayoutById(R.id.answerBox);
		answerBox.setVisibility(View.GONE);
		
		viewCache.findTextViewById(R.id.question).setText("");
	}
	
	@SuppressWarnings("deprecation")
	private void displayQuestionsAnswers(JSONObject question) throws JSONException {
		/**
		 *  Layout, Views and Adapters
		 */
		
		// Store question in the database
		saveQuestionInTheDatabase(question, answerTimeUp);
		
		// Game
		TextView oQuestion 					= viewCache.findTextViewById(R.id.question);
		TextView oAnswer1 					= viewCache.findTextViewById(R.id.answer_1_text);
		TextView oAnswer2 					= viewCache.findTextViewById(R.id.answer_2_text);
		TextView oAnswer3 					= viewCache.findTextViewById(R.id.answer_3_text);
		TextView oAnswer4 					= viewCache.findTextViewById(R.id.answer_4_text);
		
		// Print the question on the console
		L.debug("JalsaVan", question.toString());

		String questionString 				= question.getString("questionStr");
		String answer1String				= question.getString("answer1str");
		String answer2String				= question.getString("answer2str");
		String answer3String				= question.getString("answer3str");
		String answer4String				= question.getString("answer4str");
		
		// Get rid of whitespace caused by new line
		questionString 						= questionString.trim();
		answer1String						= answer1String.trim();
		answer2String						= answer2String.trim();
		answer3String						= answer3String.trim();
		answer4String						= answer4String.trim();
		
		oQuestion.setText(questionString);
		oAnswer1.setText(answer1String);
		oAnswer2.setText(answer2String);
		oAnswer3.setText(answer3String);
		oAnswer4.setText(answer4String);
		
		String opponentAnswer			= question.getString("opponentAnswer");
		String correctAnswer			= question.getString("correctAnswer");
		
		Typeface font				= Fonts.returnFont(weakActivity.get(), "fonts/segoeuib.ttf");
		oQuestion.setTypeface(font);
		oAnswer1.setTypeface(font);
        oAnswer2.setTypeface(font);
        oAnswer3.setTypeface(font);
        oAnswer4.setTypeface(font);
		
		for (int i = 0; i < 4; i++) {
			Map<String, String> answerData = new HashMap<String, String>();
			
			String correct;
			// correctAnswer is compared as text with "1" to "4", so it must arrive in that form to
			// mark a box correct.
			if ( question.getString("correctAnswer").equals(String.valueOf(i + 1)) )
				correct							= "1";
			else
				correct							= "0";
			
			answerData.put("id",               		String.valueOf(i + 1));
			answerData.put("opponentAnswer", 		opponentAnswer);
			answerData.put("correct", 				correct);
			answerData.put("correctAnswer", 		correctAnswer);
			
			RelativeLayout trans 		= viewCache.findRelativeLayoutById(answerBox.get(i + 1));
			// The tag carries this box's data to the click handler. Ids 1 to 4 match the keys of
			// answerBox, colorBox and opponentAnswers.
			trans.setTag(answerData);
	        trans.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	        	       	
	            	cancelTimer();
	            	// Reset so onResume does not restart the clock for an answered question.
	            	countDownTimeLeft		= -1;
	            	// Blocks taps on the other boxes until clearGame makes them clickable again.
	            	disableClickOfButtons();
	            	
	            	// Play sound
	            	Sounds.selectAnswerButtonClick();
	            	
	            	Map<String, String> tag = (Map<String, String>) v.getTag();
	            	
	            	// Print the question on the console
	        		L.debug("JalsaVan", tag.toString());
					
					final String correct				= tag.get("correct");
					final String id    					= tag.get("id");					
					final String opponentAnswer 		= tag.get("opponentAnswer");
					final String correctAnswer 			= tag.get("correctAnswer");
	            	
	            	ImageView imageView 			= viewCache.findImageViewById(colorBox.get(Integer.parseInt(id)));
	            	// Yellow marks the choice at once. The right and wrong colours follow after
	            	// ANSWER_DELAY.
	            	imageView.setImageResource(colorFrame.get("yellow" + id));
	            	
	            	// When the new answer box changed colors, wait a bit before displaying the colored box
	        		Handler handler   		= new Handler();
	        		// roundToShow is read when this runs, one ANSWER_DELAY after the tap.
	        		handler.postDelayed(new Runnable() {
	        			@Override
	        			public void run() {
	        				
	        				if ( correct.equals("1") ) {
	        					// Play sound
				            	Sounds.correctAnswerButtonClick();
				            	
				            	if ( Integer.valueOf(id) > 0 && Integer.valueOf(id) < 5 ) {
    	        					ImageView currentImageView 	= viewCache.findImageViewById(colorBox.get(Integer.parseInt(id)));
    	        					
    	        					if ( currentImageView != null ) {
    	        						currentImageView.setImageResource(colorFrame.get("green" + id));
    	        					}
				            	}	        						
	        				}
	        				else {
	        					// Play sound status
				            	Sounds.wrongAnswerButtonClick();
				            	
	        					if ( Integer.valueOf(id) > 0 && Integer.valueOf(id) < 5 ) {
	        						// User's choice
	        						ImageView currentImageView 	= viewCache.findImageViewById(colorBox.get(Integer.parseInt(id)));
	        						
	        						if ( currentImageView != null ) {
	        							currentImageView.setImageResource(colorFrame.get("red" + id));
	        						}
	        					}

	        					// Correct answer if the user choose wrong
	        					if ( Integer.valueOf(correctAnswer) > 0 && Integer.valueOf(correctAnswer) < 5 ) {
	        						ImageView imagePlayer2		= viewCache.findImageViewById(colorBox.get(Integer.parseInt(correctAnswer)));
	        						
	        						if ( imagePlayer2 != null ) {
	        							imagePlayer2.setImageResource(colorFrame.get("green" + correctAnswer));
	        						}
	        					}
	        				}
	        				
	        				// Display opponent answer        				
	        				if ( opponentAnswer.length() > 0 && !opponentAnswer.equals("0") ) {
	        					Typeface font		= Fonts.returnFont(weakActivity.get(), "fonts/roboto_black.ttf");
	        					
	        					if ( Integer.parseInt(opponentAnswer) > 0 && Integer.parseInt(opponentAnswer) < 5 ) {    		        	
	        		        		TextView		oOponentAnswer			= viewCache.findTextViewById(opponentAnswers.get(Integer.parseInt(opponentAnswer)));
	        		        		if ( oOponentAnswer != null ) {
	        		        			oOponentAnswer.setTypeface(font);
	        		        			Tools.fixUsernameForTextView(oOponentAnswer, opponentUsername);
	        		    			}
	        		    		} 
	        					else if ( Integer.parseInt(opponentAnswer) == answerTimeUp ) {
	        		        		TextView		oOponentAnswer			= viewCache.findTextViewById(R.id.clock_username);
	        		        		
	        		        		if ( oOponentAnswer != null ) {
		        		        		oOponentAnswer.setTypeface(font);
	        		        			Tools.fixUsernameForTextView(oOponentAnswer, opponentUsername);
	        		        		}
	        		    		}	        					
	        				}
	        				
	        				// Keep 4 answers in memory
	    		    		answers.put(roundToShow, id);
	    		    		
	    		    		// Debug
	    		    		L.debug("JalsaVan", answers.toString());
	    		    		
	    		    		// Move to the next round and clear colors
	    		    		delayAndStartNewGame();
	        			}
	        		}, ANSWER_DELAY);
	            }
	        });
		}
	}
	
	// Store questions in the database
	private void saveQuestionInTheDatabase(JSONObject question, int user1Answer) {
		DB_Questions q = new DB_Questions();
		
		// Convert JSON to Database object
		q.setGameId(gameId);
		q.setQuestionId(question.optInt("questionId"));
		q.setRound(Integer.parseInt(round));
		q.setQuestionNumber(roundToShow);
		q.setQuestion(question.optString("questionStr"));
		q.setCategory(question.optInt("categoryId"));
		q.setAnswer1(question.optString("answer1str"));
		q.setAnswer2(question.optString("answer2str"));
		q.setAnswer3(question.optString("answer3str"));
		q.setAnswer4(question.optString("answer4str"));
		q.setCorrectAnswer(question.optString("correctAnswer"));
		
		// Player and opponent answers
		q.setUser1(user1Answer);
		q.setUser2(question.optInt("opponentAnswer", 0));
		
		// Save question
		DB_QuestionsDataSource.createQuestion(weakActivity.get(), q);
	}
	
	private void onTimerFinished() {
		L.debug("JalsaVan", "countdown finished! " + String.valueOf(roundToShow)); 
				
		// Don't allow the user to click on the button
		disableClickOfButtons();
		countDownTimeLeft		= -1;
		
		Sounds.timeUp();
		
		// Without a current question, nothing is recorded and the game does not advance.
		if ( roundToShow > 0 && questionsToShow != null ) {
			JSONObject currentQuestion		= questionsToShow.optJSONObject("q" + roundToShow);
			
			if ( currentQuestion != null ) {
				
				// Color correct answer
				int opponentAnswer			= currentQuestion.optInt("opponentAnswer", 0);
				int correctAnswer			= currentQuestion.optInt("correctAnswer", 0);
				
				if ( correctAnswer > 0 && correctAnswer < 5 ) {
					ImageView imagePlayer2 			= viewCache.findImageViewById(colorBox.get(correctAnswer));
					imagePlayer2.setImageResource(colorFrame.get("green" + correctAnswer).intValue());
				}
				
				// Display opponent answer        				
				if ( opponentAnswer > 0 ) {
					Typeface font						= Fonts.returnFont(weakActivity.get(), "fonts/roboto_black.ttf");
					
					if ( opponentAnswer > 0 && opponentAnswer < 5 ) {
		        		TextView	oOponentAnswer			= viewCache.findTextViewById(opponentAnswers.get(opponentAnswer));
		        		oOponentAnswer.setTypeface(font);
		        		Tools.fixUsernameForTextView(oOponentAnswer, opponentUsername);
		    		} 
					else if ( opponentAnswer == answerTimeUp ) {
		        		TextView	oOponentAnswer			= viewCache.findTextViewById(R.id.clock_username);
		        		oOponentAnswer.setTypeface(font);
		        		Tools.fixUsernameForTextView(oOponentAnswer, opponentUsername);
		    		}	        					
				}
				
				// Keep 4 answers in memory
	    		answers.put(roundToShow, String.valueOf(answerTimeUp));
	    		
	    		// Debug
	    		L.debug("JalsaVan", answers.toString());
	    		
	    		// Move to the next round and clear colors
	    		delayAndStartNewGame();
			}
		}
	}
	
	private void startGame() {
		if ( aSyncKilled )
			return;
		
		// roundToShow counts questions done, from 0 to 4. If a round restored from the database
		// has no answer, it steps back one so that question is shown again. Example: 2 with no
		// answer for round 2 becomes 1 and q2 is shown; with an answer, q3 is shown.
		if ( roundToShow > 0 ) {
			// If the value doesn't exist (user time is up), fix the roundToShow
			if ( answers.get(roundToShow) == null )
				roundToShow			= roundToShow - 1;
		}
		
		// Make sure the question set is valid
		if ( roundToShow < 4 ) {
			
			// Round to show +1, change question
			roundToShow			= roundToShow + 1;
			
			// Clear game
			clearGame();
			
			// Show answer box
			showAnswerBox();
			
			L.debug("roundToShow:q" + roundToShow);
			L.debug("questionsToShow:" + questionsToShow.toString());
			
			JSONObject question 	= questionsToShow.optJSONObject("q" + roundToShow);
			
			if ( questionsToShow != null && question != null ) {
				
				// Save status in the database
				DB_PlayerAnswerDataSource dbPlayerAnswer	= new DB_PlayerAnswerDataSource(weakActivity.get());
				dbPlayerAnswer.open();
				// Before the question appears, the round is stored as answerTimeUp and not
				// correct, so a game left mid-question counts as no answer. delayAndStartNewGame
				// writes the real answer later.
				dbPlayerAnswer.setGameAnswers(gameId, Integer.parseInt(round), roundToShow, answerTimeUp, 0);
				dbPlayerAnswer.close();
				
				// Display the question
				
				// Seconds to answer may come with the question
				realGameTime		= question.optInt("secondsToAnswer", DEFAULT_GAME_TIME / 1000);
				realGameTime		= realGameTime * 1000;
				
				L.debug("realGameTime:" + realGameTime);
				
				try {
					displayQuestionsAnswers(question);
				} catch (JSONException e) {
					e.printStackTrace();
				}
									
				// Clock timer
				createTimer(realGameTime);
				
			}
		}
		else {
			// Hide answer box
			hideAnswerBox();
			
			// Debug
			L.debug("JalsaVan", answers.toString());
						
			// Send answers to the server
	    	String params 			= WebApi.sendAnswers(gameId, round, answers.get(1), answers.get(2), answers.get(3), answers.get(4));
	    	// All four rounds are done, and a timed-out round sends answerTimeUp. Clearing the
	    	// time left keeps a pause during the upload from starting a clock.
	    	countDownTimeLeft		= -1;
	    	
	    	AsyncApiCall api 		= new AsyncApiCall(ASyncAnswerQuestions, (AsyncApiCallOnTaskCompleted) weakActivity.get(), true, getString(R.string.progress_send_answers));
	    	api.execute(params);
		}
	}

	private void delayAndStartNewGame() {
		if ( aSyncKilled )
			return;
		
		/**
		 * Wait then display the next question
		 */
		if ( roundToShow >= 1 && roundToShow <= 4 ) {
			// Data
			JSONObject currentQuestion		= questionsToShow.optJSONObject("q" + roundToShow);
			
			// Save status in the database
			DB_PlayerAnswerDataSource dbPlayerAnswer	= new DB_PlayerAnswerDataSource(weakActivity.get());
			dbPlayerAnswer.open();
			
			// Both callers put the round's answer into answers first. A missing entry would make
			// parseInt throw.
			int currentAnswer				= Integer.parseInt(answers.get(roundToShow));
			int correct						= 0;
			// correctAnswer must be numeric here. An empty or missing value throws.
			int correctAnswer				= Integer.parseInt(currentQuestion.optString("correctAnswer", ""));
			
			if ( currentAnswer == correctAnswer )
				correct						= 1;				
			
			dbPlayerAnswer.setGameAnswers(gameId, Integer.parseInt(round), roundToShow, currentAnswer, correct);
            
            // Save question in the database
            saveQuestionInTheDatabase(currentQuestion, currentAnswer);
			
			// Status ready to submit
			if ( roundToShow == 4 )
				dbPlayerAnswer.setSubmitted(gameId, Integer.parseInt(round), DB_PlayerAnswerDataSource.statusReadyToSubmit);
			dbPlayerAnswer.close();
		}
		
        // Wait before cleaning up and displaying the category
		Handler handler   		= new Handler();
		// startGame checks aSyncKilled itself, so a pause during NEW_GAME_DELAY stops the next
		// question.
		handler.postDelayed(new Runnable() {
			public void run() {		
				startGame();
			}
		}, NEW_GAME_DELAY);
	}

	private int getClockRessources(int i) {
		return clockRes.getResourceId(i, 0);		
	}
	
	private void getAnswerBox() {
		answerBox.put(1, R.id.answer_1);
		answerBox.put(2, R.id.answer_2);
		answerBox.put(3, R.id.answer_3);
		answerBox.put(4, R.id.answer_4);
	}
	
	private void getOpponentAnswer() {
		opponentAnswers.put(1, R.id.answer_1_username);
		opponentAnswers.put(2, R.id.answer_2_username);
		opponentAnswers.put(3, R.id.answer_3_username);
		opponentAnswers.put(4, R.id.answer_4_username);
	}
	
	private void getColorBox() {
		colorBox.put(1, R.id.answer_1_box);
		colorBox.put(2, R.id.answer_2_box);
		colorBox.put(3, R.id.answer_3_box);
		colorBox.put(4, R.id.answer_4_box);
	}
	
	private void getColorRessources() {
		// Keys are a colour name followed by the answer id, from 1 to 4.
		colorFrame.put("green1", R.drawable.ss8_box_answer_left_green);
		colorFrame.put("green2", R.drawable.ss8_box_answer_right_green);
		colorFrame.put("green3", R.drawable.ss8_box_answer_left_green);
		colorFrame.put("green4", R.drawable.ss8_box_answer_right_green);

		colorFrame.put("red1", R.drawable.ss8_box_answer_left_red);
		colorFrame.put("red2", R.drawable.ss8_box_answer_right_red);
		colorFrame.put("red3", R.drawable.ss8_box_answer_left_red);
		colorFrame.put("red4", R.drawable.ss8_box_answer_right_red);

		colorFrame.put("yellow1", R.drawable.ss8_box_answer_left_yellow);
		colorFrame.put("yellow2", R.drawable.ss8_box_answer_right_yellow);
		colorFrame.put("yellow3", R.drawable.ss8_box_answer_left_yellow);
		colorFrame.put("yellow4", R.drawable.ss8_box_answer_right_yellow);
		
		colorFrame.put("white1", R.drawable.ss8_box_answer_left_white_state);
		colorFrame.put("white2", R.drawable.ss8_box_answer_right_white_state);
		colorFrame.put("white3", R.drawable.ss8_box_answer_left_white_state);
		colorFrame.put("white4", R.drawable.ss8_box_answer_right_white_state);
	}
	
	@SuppressWarnings("deprecation")
	private void clearGame() {
		if ( aSyncKilled )
			return;
		
		viewCache.findTextViewById(R.id.question).setText("");
		
		TextView answer1 				= viewCache.findTextViewById(R.id.answer_1_text);
    	TextView answer2 				= viewCache.findTextViewById(R.id.answer_2_text);
    	TextView answer3 				= viewCache.findTextViewById(R.id.answer_3_text);
    	TextView answer4 				= viewCache.findTextViewById(R.id.answer_4_text);
    	
		answer1.setText("");
	    answer2.setText("");
	    answer3.setText("");
	    answer4.setText("");
	    
	    ImageView answerBox1			= viewCache.findImageViewById(R.id.answer_1_box);
	    ImageView answerBox2			= viewCache.findImageViewById(R.id.answer_2_box);
	    ImageView answerBox3			= viewCache.findImageViewById(R.id.answer_3_box);
	    ImageView answerBox4			= viewCache.findImageViewById(R.id.answer_4_box);
	    
		// Answers 1 and 3 use the left frames and 2 and 4 the right ones, matching
		// getColorRessources.
		answerBox1.setImageResource(R.drawable.ss8_box_answer_left_white_state);
		answerBox2.setImageResource(R.drawable.ss8_box_answer_right_white_state);
		answerBox3.setImageResource(R.drawable.ss8_box_answer_left_white_state);
		answerBox4.setImageResource(R.drawable.ss8_box_answer_right_white_state);
		
		answerBox1.setPressed(false);
		answerBox2.setPressed(false);
		answerBox3.setPressed(false);
		answerBox4.setPressed(false);
		
		for ( int i = 1; i < 5; i++ ) {
    		TextView oOponentAnswer				= viewCache.findTextViewById(opponentAnswers.get(i));
    		oOponentAnswer.setText("");
    		
    		RelativeLayout trans 				= viewCache.findRelativeLayoutById(answerBox.get(i));
    		// Undoes disableClickOfButtons for the new question.
    		trans.setClickable(true);
    		trans.setEnabled(true);
    	}
    	
    	TextView clock_username = viewCache.findTextViewById(R.id.clock_username);
    	clock_username.setText("");
	}
	
	private void dismissAllNotifications(Context context) {	 
		PushBroadcastReceiver pushBroadcastReceiver 		= new PushBroadcastReceiver();
		pushBroadcastReceiver.dismissAllNotifications(context);
	}
	
	public void reloadAllNotifications(Context context) {
		PushBroadcastReceiver pushBroadcastReceiver 		= new PushBroadcastReceiver();
		pushBroadcastReceiver.reloadAllNotifications(context);
	}
	
	private void disableClickOfButtons() {
		// Don't allow the user to click, the game is over
		for ( int i = 1; i < 5; i++ ) {
    		RelativeLayout trans 			= viewCache.findRelativeLayoutById(answerBox.get(i));
    		if ( trans != null )
    			trans.setClickable(false);
    	}
	}
	
	@Override
	public void onTaskCompleted(int requestId, Bundle extrasBundle, String response) {
		
	}
	
	@Override
	public void onTaskCompleted(int requestId, String response) {
		// An empty body or "0" counts as a failed call and leads to the no-internet dialog.
		if ( !response.equals("0") && response.length() > 0 ) {
			
			// Show any message box
    		try {
				JSONObject obj = new JSONObject(response);
				if ( obj.getInt("showMsgBox") == 1 ) {
					String msg = obj.getString("msg");
					Tools.toast(getApplicationContext(), msg);
				}
			}
    		catch (JSONException e) { }

	    	// Response from submitting new answers
	    	if ( requestId == ASyncAnswerQuestions ) {
	    		// Once the answers are accepted, the local record is marked submitted and then
	    		// deleted.
	    		L.debug("JalsaVan", "SS8 getGame");
	    		
	    		// Kill remaining time
	    		LocalStorage.killTime("prefs_games_TimeMillis");
	    		
	    		try {
					
					// Mark the answers as submitted
					DB_PlayerAnswerDataSource dbPlayerAnswer	= new DB_PlayerAnswerDataSource(weakActivity.get());
					dbPlayerAnswer.open();
					dbPlayerAnswer.setSubmittedWithoutRound(gameId, DB_PlayerAnswerDataSource.statusSubmitted);
					
					// Delete the stored answers of this game
					dbPlayerAnswer.deleteGameAnswers(gameId);
					dbPlayerAnswer.close();	

	    			JSONObject obj 					= new JSONObject(response);
					
					// Cache the game
					Cache.game(Integer.parseInt(gameId), obj);
	
					// Extract info
					JSONObject game					= obj.getJSONObject("game");				
					String state					= game.getString("state");
					
					// State "user" means it is this player's turn again. The next round's
					// questions are fetched into this same screen instead of leaving it.
					if ( (state.equals("user")) && !aSyncKilled ) {
						round						= game.getString("whichRoundToPlay");
						roundToShow 				= 0;
						// Reset so the category tap works on the next round's splash.
						clicksOnCategory			= 0;
						
						// Clear game
						clearGame();
						
						// Debug
						L.debug("JalsaVan", "state => " + state);
						
						/**
						 * Data handling with the database
						 */
						// Get the question here
						dbPlayerAnswer.open();
						dbPlayerAnswer.createGameAnswers(gameId, Integer.parseInt(round));
						dbPlayerAnswer.close();
						
				    	AsyncApiCall api = new AsyncApiCall(ASyncGetQuestions, (AsyncApiCallOnTaskCompleted) weakActivity.get(), true, getString(R.string.progress_get_questions));
						api.execute(WebApi.getQuestions(gameId, round));
					}
					else {
						// Back to the game screen
						Tools.startGameActivity(this, gameId, false);
						
						// The game is no longer running
						LocalStorage.setGameRunning(false);
						
						// Display interstitial
						if ( adsInterstitial != null )
							adsInterstitial.displayInterstitial();
					}
				} 
	    		catch (JSONException e) {
					e.printStackTrace();
					Tools.startGameActivity(weakActivity.get(), gameId, true);
				}
	    	}
	    	// Response with the questions
	    	else if ( requestId == ASyncGetQuestions ){
	    		try {
	    			JSONObject obj 						= new JSONObject(response);

	    			String adid							= obj.optString("adid", null);
					
					// User profile pic
					setProfilePic(obj.optString("avatarIdOpponent", ""));
	    			
					// Debug
					L.toast(getApplicationContext(), "adid getQuestions:" + adid);
	    			
	    	    	// Ads
	    			if ( adsInterstitial == null ) {
	    				adsInterstitial		= AdsInterstitial.getInstance(weakActivity.get(), adid);
	    				adsInterstitial.loadInterstitial(false);
	    			}
	    			else if ( !adsInterstitial.adid.equals(adid) )  {
	    				// New adid
	    				adsInterstitial.invoke();
	    				
	    				adsInterstitial		= AdsInterstitial.getInstance(weakActivity.get(), adid);
	    				adsInterstitial.loadInterstitial(false);
	    			}

	    			JSONObject questions				= obj.getJSONObject("questions");
					
					// Display the topic of the next set
					if ( !aSyncKilled )
						displayTopic(questions);
	    		} 
	    		catch (JSONException e) {
	    			e.printStackTrace();
					Tools.startGameActivity(weakActivity.get(), gameId, true);
				}
	    	}
		}
		else {
			// Show the no internet dialog while the activity is alive
			if ( weakActivity.get() != null && !weakActivity.get().isFinishing() ) {
				new NoInternetDialog(weakActivity.get()) {
					@Override
					public void run() {
						aSyncKilled		= true;
						Tools.goBackGamesActivity(SS8AnswerQuestionsActivity.this);
					}
				};
			}
		}
	}
	
	/**
	 * Replaces any running clock, then counts down millis showing one clock image per interval.
	 */
	private void createTimer(long millis) {
		cancelTimer();
		
		// Animation are based on count down interval, it's important to get the animation to start at the correct range
		int clockAnimations		= clockRes.length();
		L.debug("TimerDebug", "clockAnimations:" + clockAnimations);
		L.debug("TimerDebug", "realGameTime:" + realGameTime);
		L.debug("TimerDebug", "millis:" + millis);
		L.debug("TimerDebug", "realGameTime / millis:" + ( (double) realGameTime / (double) millis));
		L.debug("TimerDebug", "clockAnimations / (realGameTime / millis):" + ( (double) clockAnimations / ( (double) realGameTime / (double) millis)));
		
		// The countdown may start with less time than the full game time (resume after a pause or a call).
		// The start image is the share of images already elapsed:
		// clockAnimations - clockAnimations * millis / realGameTime, rounded up
		double imagesLeft		= (double)clockAnimations / ( (double)realGameTime / (double)millis);
		// Worked example with 12 images, an 18000 ms question and 9000 ms left: imagesLeft is 12 /
		// 2 = 6, so the clock starts on image 6. With the full 18000 ms left, it starts on image
		// 0.
		int clockTicksStart		= (int) Math.ceil( (double) clockAnimations - imagesLeft );
		L.debug("TimerDebug", "clockTicksStart:" + clockTicksStart);

		// The interval comes from the full question time, not from millis, so a resumed clock
		// steps at the same pace as a fresh one. For example, 18000 ms over 12 images gives one
		// image every 1500 ms. The image array must not be empty, because its length is the
		// divisor here.
		long countDownInterval		= realGameTime / (long)clockAnimations;
		
		L.debug("TimerDebug", "millis:" + millis + ", countDownInterval:" + countDownInterval + ", clockTicksStart:" + clockTicksStart + ", clockAnimations:" + clockAnimations);
		
		// Need to divide this by animation picture available

		countDown 				= new ClockTimer(millis, countDownInterval, clockTicksStart, clockAnimations);
		countDown.start();
		countDownRunning 		= true;		
	}
	
	private void cancelTimer() {
		// Cleared before cancel so any tick or finish already queued is ignored by the checks in
		// ClockTimer.
		countDownRunning		= false;
		if ( countDown != null ) {
			L.debug("cancelTimer");
			
			countDown.cancel();
			countDown				= null;
		}
	}
	
	// Timer
	public class ClockTimer extends CountDownTimer {
		/**
		 * animationTick is the next clock image index, and animationExist is the number of images.
		 */
		int animationTick		= 0;
		int animationExist		= 0;

		public ClockTimer(long millisInFuture, long countDownInterval, int clockTicksStart, int clockAnimations) {
			super(millisInFuture, countDownInterval);
			animationTick		= clockTicksStart;
			animationExist		= clockAnimations;
			
			// Show the first image
			ImageView clock = viewCache.findImageViewById(R.id.clock);
			// Always starts on image 0. The first tick moves it to the computed start image.
			clock.setImageResource(getClockRessources(0));
		}

		/**
		 * Ends on the last image and times the question out, but only while countDownRunning is
		 * set. cancelTimer clears that flag before cancelling, so a late callback does nothing.
		 */
		@Override
		public void onFinish() {
			// In case the timer is still not destroyed
			if ( countDownRunning ) {
				
				ImageView clock = viewCache.findImageViewById(R.id.clock);
				clock.setImageResource(getClockRessources(animationExist - 1));		
				
				L.debug("ClockTimer finish");
				onTimerFinished();				
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Keep the last value to resume after a pause
			if ( countDownRunning ) {
				
				// Updated on every tick, so a clock recreated from this value is off by at most
				// one interval.
				countDownTimeLeft				= millisUntilFinished;
				
				// Clamp to the last image index, because the start offset plus the ticks can run
				// past the number of images.
				if ( animationTick >= animationExist - 1 ) animationTick = animationExist - 1;		
				
				L.debug("millisUntilFinished:" + millisUntilFinished + ", animationTick:" + animationTick);
				
				ImageView clock = viewCache.findImageViewById(R.id.clock);
				clock.setImageResource(getClockRessources(animationTick));	
				
				animationTick++;
			}
		}
	}
}
