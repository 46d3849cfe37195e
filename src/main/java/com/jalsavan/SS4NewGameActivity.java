/*
 * Runs the new-game screen, where a player starts a match against a random opponent, a typed
 * username, a friend, a past opponent or an online player found by a level-range search. Taps
 * either start a game directly or confirm through a dialog and then send an AsyncApiCall tagged
 * with one of three identifiers. Every async reply comes back through onTaskCompleted, which
 * routes it by that identifier to fill a list or open the topic screen. The aSyncKilled flag,
 * cleared in onCreate, onStart and onResume and set in onPause, onStop and onDestroy, makes
 * replies arriving while the screen is not in the foreground get dropped. The back button is
 * swapped between two listeners so that back first leaves the search results and only then leaves
 * the screen.
 */
package com.jalsavan;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalsavan.util.CustomAlertDialog;
import com.jalsavan.util.OnSingleClickListener;
import com.jalsavan.util.TransparentTouchListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen 4. New Game
 *
 */
@SuppressWarnings("unused")
public class SS4NewGameActivity extends ActivityJalsaVan implements AdapterView.OnItemClickListener,AsyncApiCallOnTaskCompleted {

	/**
	 * List containing the rows for the friends list
	 */
	private List<SS4ListItemFriendsRow> 					SS4ListItemFriendsRows;

	/**
	 * List containing the past user rows
	 */
	private List<SS4ListItemFriendsRow> 					SS4ListItemPastUserRows;
	
	/**
	 * List containing player rows
	 */
	private List<SS4ListItemFriendsRow> 					SS4ListItemPlayerRows;

	
	/**
	 * Each display name and package prefix pair is meant for shareWithApp: the name picks the
	 * invite text type and appears in the "app missing" toast, and the prefix is matched against
	 * installed activities.
	 */
	private final String NAME_WHATSAPP = "WhatsApp";
	private final String PNAME_WHATSAPP = "com.whatsapp";

	private final String NAME_VIBER = "Viber";
	private final String PNAME_VIBER = "com.viber.voip";

	/**
	 * Request tags passed to AsyncApiCall and handed back unchanged to onTaskCompleted, which
	 * compares them to decide how to read the reply; the three values must stay distinct.
	 */
	private int ASyncStartNewGameAgainstPlayer 				= 0;
	private int ASyncGetFriends							= 1;
	private int ASyncGetPlayersOnline 					= 2;
	
	/**
	 * Opponent name for the pending game request; it is set only when the user confirms the dialog
	 * and is stored by Cache.newGame when the reply succeeds, while a random game is cached with
	 * an empty name.
	 */
	private String													newGameUsername				= "";
	
	/**
	 * Set to true when the activity is paused, stopped or destroyed, so that results of aSyncTasks are ignored
	 */
	private boolean													aSyncKilled			= false;
	
	/**
	 * Google Firebase Analytics
	 */
	private FirebaseAnalytics 			                        	mFirebaseAnalytics;
	
	/**
	 * Read the current language stored in localstorage
	 */
	@Override protected void attachBaseContext(Context newBase) {
		// Wrapping the base context with the stored locale makes every resource lookup in this
		// activity, including the dialog and toast strings, resolve in the language the user
		// chose.
		super.attachBaseContext(MyContextWrapper.wrap(newBase, new Locale(LocalStorage.getLocale())));
	}
	
    @Override protected void onStart() {
        super.onStart();
        // Clearing aSyncKilled here and in onResume re-enables handling of async replies once the
        // screen is visible again.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        aSyncKilled = false;
    }
     
    @Override protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        // Setting the flag in onStop, onPause and onDestroy means a reply that lands while the
        // screen is hidden or gone is ignored instead of touching its views or starting a new
        // screen.
        aSyncKilled = true;
    }
    
    @Override public void onPause() {
    	super.onPause();
    	aSyncKilled = true;
    }
    
    @Override public void onResume() {
    	super.onResume();
    	aSyncKilled = false;
    }	

	/**
	 * Set the font size (dimen) of a specific NumberPicker 
	 * @param	picker					NumberPicker
	 * @param	size					float - font size in pixels
	 * @return	true 					if succeed | false if failed
	 */
	@SuppressLint("PrivateApi")
	public static boolean setNumberPickerTextSize(NumberPicker picker, float size) {
	    // Resizes a picker by finding its first EditText child, then reading the picker's private
	    // selector-wheel Paint by reflection so the scrolling wheel and the edit box share one
	    // pixel size and bold style. It returns true on the first success and false if no child
	    // worked.
	    int childCount = picker.getChildCount();
	    for(int i = 0; i < childCount; i++) {
	       View child = picker.getChildAt(i);
	        if(child instanceof EditText) {
	            try {
	                // getDeclaredField searches only the picker's exact runtime class, not its
	                // superclasses, so if that class lacks the field the exception is caught and
	                // the loop moves on.
	                Field selectorWheelPaintField = picker.getClass().getDeclaredField("mSelectorWheelPaint");
	                selectorWheelPaintField.setAccessible(true);
	                ((Paint)selectorWheelPaintField.get(picker)).setTextSize(size);
	                ((EditText)child).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	                ((EditText) child).setTypeface(null, Typeface.BOLD);
	                picker.invalidate();
	                return true;
	            }
	            catch(NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
	                // try the next child
	            }
	        }
	    }
	    // Reached when the picker has no EditText child or every reflective attempt failed;
	    // callers here ignore the result, so the picker keeps its default size.
	    return false;
	}
	
	/**
	 * Back handler used while the main layout is showing; it leaves this screen for the games
	 * screen, the same target as the hardware back key.
	 */
	final View.OnClickListener		defaultBackButton = new View.OnClickListener() {
		@Override public void onClick(View v) {
			Sounds.buttonClick();
			Tools.goBackGamesActivity(SS4NewGameActivity.this);
		}
	};

	/**
	 * Back handler installed by the level search; it undoes the search layout by showing sections
	 * 1 and 4 again and hiding the online-players box, then reinstalls defaultBackButton so the
	 * next back press leaves the screen.
	 */
	final View.OnClickListener 		alternativeBackButton = new View.OnClickListener() {
	    @Override public void onClick(View v) {
	    	Sounds.buttonClick();
	    	
			final FrameLayout section1 				= (FrameLayout) 	findViewById(R.id.section1);
			final FrameLayout section4 				= (FrameLayout) 	findViewById(R.id.section4);
			final FrameLayout listFriends 			= (FrameLayout) 	findViewById(R.id.listfriends);
			final RelativeLayout listFriends_bottom = (RelativeLayout) 	findViewById(R.id.listfriends_bottom);
			final FrameLayout listPastPlayers 		= (FrameLayout) 	findViewById(R.id.listoppo);
			final RelativeLayout listPastPlayers_bottom = (RelativeLayout) 	findViewById(R.id.listoppo_bottom);
			
			section1.setVisibility(View.VISIBLE);
			section4.setVisibility(View.VISIBLE);
			// Friend and past-opponent boxes are shown again only if their row lists hold entries,
			// so an empty list stays hidden rather than appearing as an empty frame.
			if(SS4ListItemFriendsRows != null && SS4ListItemFriendsRows.size() > 0) {
				listFriends.setVisibility(View.VISIBLE);
				listFriends_bottom.setVisibility(View.VISIBLE);
			}

			if(SS4ListItemPastUserRows != null && SS4ListItemPastUserRows.size() > 0) {
				listPastPlayers.setVisibility(View.VISIBLE);
				listPastPlayers_bottom.setVisibility(View.VISIBLE);
			}				
			
			final FrameLayout section3 				= (FrameLayout) 	findViewById(R.id.section3);
			final RelativeLayout section3_bottom 	= (RelativeLayout) 	findViewById(R.id.section3_bottom);
			
			// Section 3 holds the online-players results filled in onTaskCompleted; hiding it here
			// returns to the layout that existed before the search.
			section3.setVisibility(View.GONE);
			section3_bottom.setVisibility(View.GONE);
			
			/**
			 * Set listener for back button
			 */
			Tools.fixTopLayout(findViewById(R.id.topLayout),defaultBackButton,null,getClass().getSimpleName());
	    }
	};

	@SuppressWarnings("deprecation") @Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aSyncKilled = false;
		setContentView(R.layout.ss4_newgame);
		doAfterSetContentView();
		/**
		 * Set listener for back button
		 */
		Tools.fixTopLayout(findViewById(R.id.topLayout),defaultBackButton,null,getClass().getSimpleName());
		/**
		 * Google Firebase Analytics
		 */
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this, "SS4", null);
	    /**
		 * Search level, two number pickers
		 */
		final ImageView sl = (ImageView) findViewById(R.id.searchLevel);
		final NumberPicker np1 = (NumberPicker) findViewById(R.id.numberPicker1);
		final NumberPicker np2 = (NumberPicker) findViewById(R.id.numberPicker2);
		
		// Both pickers span avatar levels 1 to Avatar.MAX_AVATAR; np1 starts at the lowest and np2
		// at the highest, so the first search covers every level.
		np1.setMaxValue(Avatar.MAX_AVATAR);
		np1.setMinValue(1);
		np1.setValue(1);
		np1.setFocusable(true);
		np1.setFocusableInTouchMode(true);
		// The search button is disabled with the pushed image whenever the lower bound would
		// exceed the upper; for example np2 at 3 and np1 moved to 5 gives 3 < 5, so the button is
		// greyed out. np2's listener applies the same test from the other side.
		np1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override public void onValueChange(NumberPicker picker,int oldVal, int newVal) {
				if(np2.getValue() < newVal) {
					sl.setImageResource(R.drawable.ss99_button_go_middle_pushed);
					sl.setEnabled(false);
				} else {
					sl.setImageResource(R.drawable.ss99_button_go_middle_state);
					sl.setEnabled(true);
				}
			}
		});
		// getDimension returns the dimension already converted to pixels, which matches the pixel
		// unit setNumberPickerTextSize uses.
		setNumberPickerTextSize(np1,getResources().getDimension(R.dimen.SS4ScrollTextSize));
		L.debug("SS4ScrollTextSize:"+getResources().getDimension(R.dimen.SS4ScrollTextSize));

		np2.setMaxValue(Avatar.MAX_AVATAR);
		np2.setMinValue(1);
		np2.setValue(Avatar.MAX_AVATAR);
		np2.setFocusable(true);
		np2.setFocusableInTouchMode(true);
		np2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override public void onValueChange(NumberPicker picker,int oldVal, int newVal) {
				if(np1.getValue() > newVal) {
					sl.setImageResource(R.drawable.ss99_button_go_middle_pushed);
					sl.setEnabled(false);
				} else {
					sl.setImageResource(R.drawable.ss99_button_go_middle_state);
					sl.setEnabled(true);
				}
			}
		});
		setNumberPickerTextSize(np2,getResources().getDimension(R.dimen.SS4ScrollTextSize));
		/**
		 * Past opponents (starts empty)
		 */
		final JSONArray pastOpponents = new JSONArray();

		// The past-opponents box starts hidden; it is shown again only by alternativeBackButton
		// when the past-user rows are not empty.
		FrameLayout pastPlayersBox = (FrameLayout) findViewById(R.id.listoppo);
		pastPlayersBox.setVisibility(View.GONE);

		/**
		 * Font adjustments
		 */
		final Typeface typeFace = Fonts.returnFont(getApplicationContext(),"fonts/roboto_medium.ttf");
		final EditText username_edittext = (EditText) findViewById(R.id.username);
		// Fonts.returnFont may return null, in which case the field keeps its default typeface.
		if(typeFace != null) username_edittext.setTypeface(typeFace);
									

		final ImageView FB_add_new_opponentImgVw = (ImageView) findViewById(R.id.facebook);
		FB_add_new_opponentImgVw.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				// Connectivity is checked first; the click sound plays only when a connection
				// exists, and without one a no-internet dialog is shown instead.
				if(WebInterface.hasInternetConnection()) {
					Sounds.buttonClick();
					/*
					 * Make sure that the user has logged into facebook
					 */
					String type = LocalStorage.getType();
					// Only an account whose stored login type is "fb" can open the friends picker;
					// other accounts get a toast explaining the requirement.
					if(type.equals("fb")) {
						/*
						 * Go to FB friends screen
						 */
						Tools.startFacebookFriendsActivity(SS4NewGameActivity.this);
					} else {
						/**
						 * Show toast
						 */
						String toastString = getResources().getString(R.string.ss4_facebook_missing);
						Tools.toast(getApplicationContext(),toastString);
					}
				} else {
					
					// The dialog subclass is created for its side effect of showing itself; its
					// run callback is left empty, so dismissing it does nothing further.
					new NoInternetDialog(SS4NewGameActivity.this) {
						@Override public void run() { }
					};
				}
			}
		});
		final ImageView randomImgVw = (ImageView) findViewById(R.id.random);
		randomImgVw.setOnTouchListener(new TransparentTouchListener());
		// OnSingleClickListener is used so rapid repeat taps do not start more than one random
		// game; the click sound plays before the connectivity check.
		randomImgVw.setOnClickListener(new OnSingleClickListener(){
			@Override public void onSingleClick(View v) {
				Sounds.buttonClick();
				if(WebInterface.hasInternetConnection()) {
					startRandomGame();
					
				} else new NoInternetDialog(SS4NewGameActivity.this) {
							@Override public void run() { }
						};
			}
		});
		final ImageView searchLevel = (ImageView) findViewById(R.id.searchLevel);
		searchLevel.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Sounds.buttonClick();

				// Level search is limited to pro users; a stored value of 0 shows the upgrade
				// alert and leaves the layout unchanged.
				if(LocalStorage.getIsProUser() == 0) {
					Tools.displayNoProAlert(SS4NewGameActivity.this,"ss4");
				} else {
					/**
					 * Will hide unhide layout sections
					 */
					final FrameLayout section1 				= (FrameLayout) 	findViewById(R.id.section1);
					final FrameLayout section4 				= (FrameLayout) 	findViewById(R.id.section4);
					final FrameLayout listFriends 			= (FrameLayout) 	findViewById(R.id.listfriends);
					final RelativeLayout listFriends_bottom = (RelativeLayout) 	findViewById(R.id.listfriends_bottom);
					final FrameLayout listPastPlayers 		= (FrameLayout) 	findViewById(R.id.listoppo);
					final RelativeLayout listPastPlayers_bottom = (RelativeLayout) 	findViewById(R.id.listoppo_bottom);
					
					section1.setVisibility(View.GONE);
					section4.setVisibility(View.GONE);
					listFriends.setVisibility(View.GONE);
					listFriends_bottom.setVisibility(View.GONE);
					listPastPlayers.setVisibility(View.GONE);
					listPastPlayers_bottom.setVisibility(View.GONE);
										
					/**
					 * Start an AsyncTask to retrieve the list of online opponents
					 */
					int level1 = np1.getValue();					
					int level2 = np2.getValue();
					
					// Puts the bounds in ascending order before the request, so np1 at 7 and np2
					// at 2 sends the range 2 to 7 even if the disabled-button check was bypassed.
					if(np1.getValue() > np2.getValue()) {
						level1 = np2.getValue();
						level2 = np1.getValue();
					}
					
					// A fresh list is created before the call because onTaskCompleted clears and
					// fills SS4ListItemPlayerRows, and onItemClick indexes into it.
					SS4ListItemPlayerRows = new ArrayList<SS4ListItemFriendsRow>();
					
					AsyncApiCall mAsyncApiCall3 = new AsyncApiCall(ASyncGetPlayersOnline, SS4NewGameActivity.this,true);
					mAsyncApiCall3.execute(WebApi.getPlayersOnline(level1, level2));					

					// From now on the top back button restores the main layout instead of leaving
					// the screen.
					Tools.fixTopLayout(findViewById(R.id.topLayout),alternativeBackButton,null,getClass().getSimpleName());
					

				}
			}
		});

		/**
		 * Go to Game Topic
		 */
		final ImageView game = (ImageView) findViewById(R.id.usernameGame);
		game.setOnClickListener(new OnSingleClickListener() {
			@Override public void onSingleClick(View v) {
				Sounds.buttonClick();
				// Reads the typed username; the watcher below keeps this button unclickable while
				// the field is empty, and the length check guards the same case.
				String text = username_edittext.getText().toString();
				if(text != null && text.length() != 0) {
					// Clears any name left from an earlier request; startGameAgainstPlayer sets it
					// again only if the user confirms.
					newGameUsername = "";
					startGameAgainstPlayer(text);
				}
			}
		});

		/**
		 * This will check is the user has input any text within the "username" input field so that it will reveal the "go" button
		 */
		game.setClickable(false);
		// Re-evaluates after every edit, so deleting the last character greys out and disables the
		// go button again.
		username_edittext.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable arg0) {
            	if(username_edittext.getText().toString().length()>0)	{
					game.setImageResource(R.drawable.ss99_button_go_middle_state);
					game.setClickable(true);
				} else{
					game.setImageResource(R.drawable.ss99_button_go_middle_pushed);
					game.setClickable(false);
				}
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { /** DO NOTHING*/}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { /** DO NOTHING*/}
         });
		
		/**
		 * Start an AsyncTask to check for an updated list of friends
		 */
		SS4ListItemFriendsRows = new ArrayList<>();
		// The friends list starts empty and is filled only when the ASyncGetFriends reply arrives;
		// its box stays hidden until then.
		AsyncApiCall mAsyncApiCall4 = new AsyncApiCall(ASyncGetFriends, SS4NewGameActivity.this,true);
		mAsyncApiCall4.execute(WebApi.getFriends());
		/**
		 * List of 20 last opponents
		 */
		SS4ListItemPastUserRows = new ArrayList<>();
		// With no past opponents both the box and its shadow stay hidden.
		if(pastOpponents.length() < 1) {
			((FrameLayout) findViewById(R.id.listoppo)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.listoppo_bottom)).setVisibility(View.GONE);
		}
		 /**
		  * Make sure that a username is not added twice to the list of opponents
		  */
		Map<String, Integer> mUserNamesFound = new HashMap<String, Integer>();
		// At most the first 20 entries are read; later ones are ignored even if they would be new
		// names.
		int maxLength = pastOpponents.length();
		if(maxLength > 20) maxLength = 20;
		
		for(int y = 0; y < maxLength; y++) {
			JSONObject jsonObject = null;
			try {
				jsonObject = pastOpponents.getJSONObject(y);
				String opponentUsername = jsonObject.getString("opponentUsername");
				int avatarIdOpponent 	= jsonObject.getInt("avatarIdOpponent");
				int avatarBadgeId 		= jsonObject.optInt("avatarBadgeIdOpponent",0);
				String profilePic 		= jsonObject.optString("opponentProfilePic");				
				
				// Keeps only the first occurrence of each username, so entries A, B, A give two
				// rows, A and B. An entry missing "opponentUsername" or "avatarIdOpponent" throws
				// and is skipped.
				if(!mUserNamesFound.containsKey(opponentUsername)) {
					mUserNamesFound.put(opponentUsername, 1);						
					SS4ListItemFriendsRow tempSS4ListItemFriendsRow = new SS4ListItemFriendsRow(opponentUsername,avatarIdOpponent,avatarBadgeId,profilePic);
					SS4ListItemPastUserRows.add(tempSS4ListItemFriendsRow);
				}
			} catch (JSONException e1) { e1.printStackTrace(); }
		}

		// The adapter is given the same list that onItemClick indexes, so a row position maps
		// directly to its entry.
		final ListView pastPlayersList = (ListView) findViewById(R.id.listPastPlayers);
		SS4ListItemFriendsAdapter friendsAdapter = new SS4ListItemFriendsAdapter(getApplicationContext(),SS4NewGameActivity.this,SS4ListItemPastUserRows);
		pastPlayersList.setAdapter(friendsAdapter);
		/**
		 * Fix the listview size after it has been filled with list items
		 */
		Tools.getListViewSize(pastPlayersList);
		/**
		 * Listener for when the user click an item from the list
		 */
		pastPlayersList.setOnItemClickListener(this);
		/**
		 * On screen help, shown the first times the screen is accessed
		 */
		final RelativeLayout transparentHelp = (RelativeLayout) findViewById(R.id.transparentHelp);
		// The overlay help is shown while the stored access count for this screen is 3 or less; a
		// tap anywhere on it hides it for the current visit.
		if(LocalStorage.accessedSS4() <= 3) {
			float part1w = getResources().getDimension(R.dimen.SS4Help1Width);
			float part1h = getResources().getDimension(R.dimen.SS4Help1Height);
			float part2w = getResources().getDimension(R.dimen.SS4Help2Width);
			float part2h = getResources().getDimension(R.dimen.SS4Help2Height);
			
			final ImageView help1Part = (ImageView) findViewById(R.id.help1);
			help1Part.setImageResource(R.drawable.ss4_help_new_random_game);
			
			final ImageView help2Part = (ImageView) findViewById(R.id.help2);
			transparentHelp.setVisibility(View.VISIBLE);
		}
		transparentHelp.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				transparentHelp.setVisibility(View.GONE);
			}
		});
	}// onCreate
	
	/**
	 * Starts a random-opponent game: it logs a "new_game" app event, requests the game,
	 * re-validates the response through its string form, and on success caches the game with an
	 * empty opponent name, caches its topic IDs, and opens the topic screen.
	 */
	private void startRandomGame() {
		/**
		 * Facebook app event
		 */
		AppEventsLogger logger = AppEventsLogger.newLogger(this);
		logger.logEvent("new_game");
		JSONObject response = WebApi.startNewRandomGame();
		/**
		 * Make sure we have a valid response
		 */
		response = WebInterface.validateJSON(SS4NewGameActivity.this,response.toString());
		// A null result from validateJSON means the response was rejected, so nothing else
		// happens.
		if(response == null)
			return;
		
		try { 
			// The result is dropped if the screen was paused or stopped while the request was in
			// progress.
			if(aSyncKilled == true) {
				return;
			}
			
			/**
			 * Check if we were able to start a new game or not
			 */
			if(response.getString("success").equals("1")) {
				// gameId is read as an int for the cache and again as a string when opening the
				// topic screen, so both forms come from the same field; a missing field throws and
				// is only printed.
				int gameId = response.getInt("gameId");
				/**
				 * Cache the game locally
				 */
				Cache.newGame(gameId, "");
				/**
				 * Cache the topics
				 */
				JSONArray categoryArray = response.getJSONArray("categoryIds");
				// The category array is cached and also passed as its JSON text to the topic
				// activity.
				Cache.topics(gameId, categoryArray);
				/**
				 * Open the topic screen
				 */
				Tools.startTopicActivity(SS4NewGameActivity.this,response.getString("gameId"),categoryArray.toString());
				
			}
		} catch (JSONException e) { e.printStackTrace();}
	}	
	/**
	 * Opens a dialog that asks the user if he wants to start a new game against a player. If the user clicks 
	 * on "yes" a new game against that player is requested
	 * @param username	the opponent's username
	 */
	private void startGameAgainstPlayer(final String username) {
		
		// The "%username" placeholder in the localized question is replaced with the opponent's
		// name; the dialog is not cancelable, so it closes only through yes or no.
		String question = getResources().getString(R.string.ss4_new_game).replace("%username",username);
		
		final CustomAlertDialog alert = new CustomAlertDialog(this);
		alert.setText(question);
		alert.setCancelable(false);
		
		// On yes, the dialog is dismissed before the async request is sent, and the name is
		// recorded for the reply handler that caches the new game.
		alert.setYes(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
				
				AsyncApiCall mAsyncApiCall = new AsyncApiCall(ASyncStartNewGameAgainstPlayer, SS4NewGameActivity.this,true);
				mAsyncApiCall.execute(WebApi.startNewGameAgainstPlayerASync(username));
				
				newGameUsername = username;
			}
		});
		
		alert.setNo(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
			}
		});
		
		alert.show();
	}	
	/**
	 * When the activity is destroyed: un-bind drawables, init & collect the garbage
	 */
	@Override public void onDestroy() {
		// Lists are cleared and set to null so their rows can be collected, and drawables under
		// the root view are unbound before the screen is released.
		super.onDestroy();
		aSyncKilled = true;
		/**
		 * Clearing the list of rows on the friends list
		 */
		if(SS4ListItemFriendsRows != null) {
			SS4ListItemFriendsRows.clear();
			SS4ListItemFriendsRows = null;
		}
		/**
		 * Clearing the list of rows on the past players list
		 */
		if(SS4ListItemPastUserRows != null) {
			SS4ListItemPastUserRows.clear();
			SS4ListItemPastUserRows = null;
		}
		if(SS4ListItemPlayerRows != null) {
			SS4ListItemPlayerRows.clear();
			SS4ListItemPlayerRows = null;
		}
		/**
		 * Unbind Drawables
		 */

		Tools.unbindDrawables(findViewById(R.id.ss4_root));			
		System.gc();
	}

	/**
	 * One handler serves all three lists; the clicked ListView's id picks the backing row list,
	 * and the position indexes straight into it.
	 */
	@Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Sounds.buttonClick();
		String username = null;
		
		if(parent.getId() == R.id.listFriends) {
			username = SS4ListItemFriendsRows.get(position).getUsername();
		} else if(parent.getId() == R.id.listPastPlayers) {
			username = SS4ListItemPastUserRows.get(position).getUsername();
		} else if(parent.getId() == R.id.listPlayers) {
			username = SS4ListItemPlayerRows.get(position).getUsername();
		}
				
		// A click that resolves to no name or an empty name is ignored; otherwise the confirm
		// dialog is shown only when a connection exists.
		if(username != null && username.length() != 0) {
			if(WebInterface.hasInternetConnection()) {
				startGameAgainstPlayer(username);
			} else {
				
				new NoInternetDialog(SS4NewGameActivity.this) {
					@Override public void run() { }
				};
			}
		}
	}
	/**
	 * Set the behavior for when the user presses the "hardware" back-key button
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only on platforms older than Eclair is the first, non-repeated back press sent to
	    // onBackPressed by hand; later versions call onBackPressed themselves.
	    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
	            && (keyCode == KeyEvent.KEYCODE_BACK)
	            && (event.getRepeatCount() == 0)) {
	    	onBackPressed();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	/**
	 * Go back to the games screen
	 */
	@Override public void onBackPressed() {
		// Back always goes to the games screen, even while search results are showing, unlike the
		// top-bar button after a search.
		Tools.goBackGamesActivity(SS4NewGameActivity.this);
	}
	
	/**
	 * Constructs the logic for sharing.
	 *
	 * @param appName
	 *            name of the 3rd party app.
	 * @param packageName
	 *            package name of the 3rd party app.
	 */
	private void shareWithApp(String appName, String packageName) {
		
		// Fetches invite text for the given app, then looks for an installed activity that accepts
		// a plain-text send and whose package starts with the given prefix. It starts that
		// activity directly, or shows a toast naming the app if none matches; a reply without
		// success "1" does nothing.
		JSONObject response = null;
		int found = 0;
		
		// Exactly "Viber" picks the viber invite type; any other name falls back to the whatsapp
		// type.
		if(appName.equals("Viber")) {
			response = WebApi.getInviteText("&type=viber");
		} else {
			response = WebApi.getInviteText("&type=whatsapp");
		}
		
		try {
			if(response.getString("success").equals("1")) {
				final String globalMessage = response.getString("invitationText");
				
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,globalMessage);
				
				PackageManager pkManager = App.getContextOfApplication().getApplicationContext().getPackageManager();
				
				// Lists every activity that can handle a plain-text ACTION_SEND, so the loop can
				// target one app rather than show a chooser.
				List<ResolveInfo> activityList = pkManager.queryIntentActivities(intent, 0); // Return a List of all packages that can handle the intent
				
				for (final ResolveInfo app : activityList) {
					// Prefix matching accepts any package starting with the given name; the first
					// match in the list order wins.
					if ((app.activityInfo.packageName).startsWith(packageName)) {
						final ActivityInfo activity = app.activityInfo;
						final ComponentName name = new ComponentName(app.activityInfo.applicationInfo.packageName, activity.name);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						// FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the
						// application context, which has no task of its own.
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setComponent(name);
						found = 1;
						break;
					}
				}
				// found stays 0 when no activity matched, which leads to the toast with "%app"
				// replaced by the app name.
				if (found == 0) {
					final String appMissingText = App.getContextOfApplication().getResources().getString(R.string.ss4_app_missing);
					String toastString = appMissingText.replace("%app", appName);
					Tools.toast(getApplicationContext(),toastString);
				} else {
					App.getContextOfApplication().startActivity(intent);
				}				
			}
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
	}
	
	/**
	 * Handles the results of the async API calls
	 */
	@Override
	public void onTaskCompleted(int identifier, String result) {
		// Handles replies for all three request tags: the reply is validated into JSON, discarded
		// if invalid or if the screen is no longer active, and then routed by identifier to start
		// a game, fill the friends list, or fill the online players list.
		Context context = new WeakReference<SS4NewGameActivity>(SS4NewGameActivity.this).get();
		/**
		 * Make sure that we have a valid response 
		 */
		JSONObject response = WebInterface.validateJSON(context,result);
		
		// An invalid reply is abandoned before aSyncKilled is even checked.
		if(response == null) {
			return;
		}
		// Replies arriving after onPause, onStop or onDestroy are dropped so hidden or destroyed
		// views are not changed.
		if(aSyncKilled == true) {
			return;
		}
		
		// The game is accepted only when success is 1, gameId is positive and categoryIds is
		// present; optInt defaults of 0 make any missing field fail this check.
		if(identifier == ASyncStartNewGameAgainstPlayer ) {
			int success = response.optInt("success",0);
			int gameId = response.optInt("gameId",0);
			JSONArray categoryIds = response.optJSONArray("categoryIds");
			
			/**
			 * Verify the result
			 */
			if(success == 1 && gameId > 0 && categoryIds != null) {
				// newGameUsername was recorded when the user confirmed the dialog, so the cached
				// game carries the chosen opponent's name.
				Cache.newGame(gameId,newGameUsername);
				/**
				 * Cache the topics of the game
				 */
				Cache.topics(gameId,categoryIds);
				Tools.startTopicActivity(SS4NewGameActivity.this,String.valueOf(gameId),categoryIds.toString());
			}
		} else if(identifier == ASyncGetFriends) {
			// The friends box is shown only if the reply succeeds with at least one friend;
			// otherwise it stays hidden.
			FrameLayout friendsBox = (FrameLayout) findViewById(R.id.listfriends);
			RelativeLayout friendsBoxShadow = (RelativeLayout) findViewById(R.id.listfriends_bottom);
			/**
			 * Check success
			 */
			int success = response.optInt("success",0);
			JSONArray friendsArray = response.optJSONArray("friends");
			
			// Rows are appended to SS4ListItemFriendsRows, which onCreate created empty, and the
			// adapter and onItemClick both read that same list.
			if(success == 1 && friendsArray != null && friendsArray.length() > 0) {
				/**
				 * Show the widgets - friends found
				 */
				friendsBox.setVisibility(View.VISIBLE);
				friendsBoxShadow.setVisibility(View.VISIBLE);

				for(int y = 0; y < friendsArray.length(); y++) {
					JSONObject jsonObject = friendsArray.optJSONObject(y);
					if(jsonObject != null) {
						int avatarBadgeId 		= jsonObject.optInt("avatarBadgeIdOpponent",0);
						int avatarIdOpponent 	= jsonObject.optInt("avatarId",0);
						String opponentUsername = jsonObject.optString("username","");
						String profilePic 		= jsonObject.optString("opponentProfilePic","");
						
						// Friend rows are built with the small cancel-button drawable as an extra
						// argument, while online-player rows below pass 0; missing fields default
						// to 0 or an empty string.
						SS4ListItemFriendsRow tempSS4ListItemFriendsRow = new SS4ListItemFriendsRow(opponentUsername,avatarIdOpponent,avatarBadgeId,profilePic,R.drawable.ss4_button_cancel_small_state);
						SS4ListItemFriendsRows.add(tempSS4ListItemFriendsRow);
						L.debug("JalsaVan",opponentUsername);
					}
				}
				// The adapter is attached only after all rows are added, and then the list height
				// is fixed to match its items.
				ListView friendsList 			= (ListView) findViewById(R.id.listFriends);
				SS4ListItemFriendsAdapter friendsAdapter 	= new SS4ListItemFriendsAdapter(getApplicationContext(),SS4NewGameActivity.this,SS4ListItemFriendsRows);
				
				friendsList.setAdapter(friendsAdapter);
				/**
				 * Fix the listview size after it has been filled with list items
				 */
				Tools.getListViewSize(friendsList);
				
				/**
				 * Listener for when the user click an item from the list
				 */
				friendsList.setOnItemClickListener(this);
				
			}
		} else if (identifier == ASyncGetPlayersOnline) {
			// A reply without an "onlinePlayers" array leaves the previous layout and rows
			// untouched.
			JSONArray onlinePlayers = response.optJSONArray("onlinePlayers");
			
			if(onlinePlayers != null) {
				RelativeLayout s2 = (RelativeLayout) findViewById(R.id.section2);
				ViewGroup.MarginLayoutParams s2m = (ViewGroup.MarginLayoutParams)s2.getLayoutParams();
				s2m.topMargin = 70;

				FrameLayout playersListBox = 			(FrameLayout) 		findViewById(R.id.section3);
				RelativeLayout playersListBoxShadow = 	(RelativeLayout)	findViewById(R.id.section3_bottom);
				ListView playersList = 					(ListView) 			findViewById(R.id.listPlayers);				
				// Earlier search results are cleared and the box hidden first, so a new search
				// never mixes old and new players.
				SS4ListItemPlayerRows.clear();
				
				playersListBox.setVisibility(View.GONE);
				playersListBoxShadow.setVisibility(View.GONE);
				
				// The box reappears only for a non-empty result; an empty result still gets a
				// fresh adapter below, leaving an empty, hidden list.
				if(onlinePlayers.length() > 0) {
					playersListBox.setVisibility(View.VISIBLE);
					playersListBoxShadow.setVisibility(View.VISIBLE);

					for(int y = 0; y < onlinePlayers.length(); y++) {
						JSONObject jsonObject = onlinePlayers.optJSONObject(y);
						if(jsonObject != null) {
							int avatarBadgeId 				= jsonObject.optInt("avatarBadgeIdOpponent",0);
							int avatarIdOpponent 			= jsonObject.optInt("avatarId",0);
							String opponentUsername 		= jsonObject.optString("username","");
							String profilePic 				= jsonObject.optString("opponentProfilePic","");
							
							SS4ListItemFriendsRow tempSS4ListItemFriendsRow = new SS4ListItemFriendsRow(opponentUsername,avatarIdOpponent,avatarBadgeId,profilePic,0);
							SS4ListItemPlayerRows.add(tempSS4ListItemFriendsRow);
							L.debug("JalsaVan",opponentUsername);
						}
					}				
				}
				// A new adapter is built on every search so the list reflects the rows that were
				// just cleared and refilled.
				SS4ListItemFriendsAdapter friendsAdapter2 	= new SS4ListItemFriendsAdapter(getApplicationContext(),SS4NewGameActivity.this,SS4ListItemPlayerRows);
				playersList.setAdapter(friendsAdapter2);
				/**
				 * Fix the listview size after it has been filled with list items
				 */
				Tools.getListViewSize(playersList);
				/**
				 * Listener for when the user click an item from the list
				 */
				playersList.setOnItemClickListener(this);
			}
		}
	}
	/**
	 * Callback variant that carries a Bundle; this screen's requests do not use it, so it does
	 * nothing.
	 */
	@Override public void onTaskCompleted(int identifier, Bundle bundle, String result) { 
		
	}
}
