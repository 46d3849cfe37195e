/*
 * Shows a one-to-one chat with the opponent named in the launching intent, using a local chat
 * database and a web API. onCreate and onNewIntent copy the intent extras into fields and then
 * call handleIntent. handleIntent clears this game's chat notification, loads the stored messages
 * into chatnew and asks the server for newer ones. chatnew is the list shared with SS9ChatAdapter.
 * Further fetches come from a 30-second Handler loop and a local "chatEvent" broadcast, both live
 * only between onResume and onPause. Every request answers through onTaskCompleted, which uses its
 * task code to post, merge or delete messages and drops replies while aSyncKilled is set.
 */
package com.jalsavan;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalsavan.dbutil.DB_ChatsDataSource;
import com.jalsavan.dbutil.DB_NotificationDataSource;
import com.jalsavan.util.CustomAlertDialog;
import com.jalsavan.util.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SS9ChatActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted{
	/**
	 * The adapter keeps this same list, so every refresh clears and refills it and then calls
	 * notifyDataSetChanged to redraw.
	 */
	private ArrayList<SS9ChatRow> chatnew = new ArrayList<SS9ChatRow>();
	private SS9ChatAdapter adapter = null;
	private String opponentUsername = ""; 
	private String gameId = ""; 
	/**
	 * These are static, so they are shared by every instance of this activity and outlive it; each
	 * onCreate or onNewIntent overwrites them from the new intent.
	 */
	private static String returnTo = "";
	private static String returnToProfile = "";
	private static String gender = "";
	private static String opponentProfilePic = "";
	/**
	 * Polling interval in seconds; multiplied by 1000 for postDelayed, so 30 gives 30000 ms.
	 */
	final private int timerSeconds = 30;
	private Handler reloadChat = new Handler();
	/**
	 * Task codes handed to AsyncApiCall and returned as responseTask, so onTaskCompleted can tell
	 * which request answered; they must stay distinct.
	 */
	private int ASyncPostChat = 0;
	private int ASyncGetChat = 1;
	private int ASyncDeleteChat = 2;
	private String chatText = "";
	/**
	 * Set true in onPause, onStop and onDestroy, and false in onStart, onResume and handleIntent;
	 * onTaskCompleted drops any reply while it is true, so late replies touch neither the database
	 * nor the views.
	 */
	private boolean aSyncKilled = false;
	
	//firebase analytics
	private FirebaseAnalytics mFirebaseAnalytics;	

	// goBack or home
	final View.OnClickListener defaultBackButton = new View.OnClickListener() {
		public void onClick(View view) {
			Sounds.buttonClick();
			returnActivity();
		}
	};

	/**
	 * Top-bar right button, shown as a delete button when history exists, asks before clearing the
	 * conversation.
	 */
	final View.OnClickListener rightButton = new View.OnClickListener() {
		public void onClick(View view) {
			Sounds.buttonClick();
			deleteChatDialogBox(opponentUsername);
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		aSyncKilled = false; 
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(MyContextWrapper.wrap(base, new Locale(LocalStorage
				.getLocale())));
	}

	/**
	 * Replaces the %username placeholder in the localized text; only Yes sends the request, and
	 * local rows are removed later, when the ASyncDeleteChat reply reaches onTaskCompleted.
	 */
	protected void deleteChatDialogBox(String opponentUsername) {
		String text = this.getResources().getString(R.string.ss9_chat_delete);
		
		text = text.replace("%username", opponentUsername);

		final CustomAlertDialog alert = new CustomAlertDialog(this);
		alert.setText(text);
		alert.setNo(new View.OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
			}
		});
		alert.setYes(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
				// Uses the parameter rather than the field; rightButton passes the field, so both
				// hold the same name.
				new AsyncApiCall(ASyncDeleteChat, SS9ChatActivity.this, false).execute(WebApi.deleteChatHistory(opponentUsername));	
			}
		});

		alert.show();

	}
	

	@Override
	protected void onStop() {
		super.onStop();
		aSyncKilled = true; 
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Reuses the running activity for a new chat; setIntent must come first so the getIntent calls
	 * below read the new extras, which must be present.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);

		opponentUsername = getIntent().getExtras().getString("opponentUsername");
		gameId = getIntent().getExtras().getString("gameId");
		returnTo = getIntent().getExtras().getString("returnTo");
		returnToProfile = getIntent().getExtras().getString("returnToProfile");
		gender = getIntent().getExtras().getString("gender");
		opponentProfilePic = getIntent().getExtras().getString("opponentProfilePic");
		
		if(getIntent().hasExtra("group")) LocalStorage.setActiveGroup(getIntent().getExtras().getInt("group"));
		
		L.debug("ss9 new intent");
		L.debug("ss9 chat user" + opponentUsername);
		L.debug("ss9 chat gameid" + gameId);
		handleIntent();
	}

	/**
	 * Rebuilds the screen from the current fields; it runs on every onCreate and onNewIntent, so
	 * it creates a new adapter and attaches new listeners each time.
	 */
	private void handleIntent() {
 
		aSyncKilled = false;
		
		final View topLayout = findViewById(R.id.topLayout);
		
		Tools.fixTopLayout(topLayout, defaultBackButton, rightButton, getClass().getSimpleName());
		
		
		// firebase analytics
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this, "SS9", null);

		
		// del chat notification
		if (gameId != null && !gameId.isEmpty() && Integer.parseInt(gameId) > 0) { 
			// Only a positive numeric gameId is handled; it doubles as the system notification id,
			// so the notification is cancelled only when the local table had at least one "chat"
			// entry for this game.
			DB_NotificationDataSource datasourceNotification;
	        datasourceNotification = new DB_NotificationDataSource(this);
	        datasourceNotification.open();
	        int deleted = datasourceNotification.deleteNotificationType(Integer.parseInt(gameId),"chat");
            if(deleted > 0){
            	// delete notification
	    		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		    	notificationManager.cancel(Integer.parseInt(gameId));
            }	    	
		    datasourceNotification.close();
		}
				
		// The adapter reads chatnew by reference, so the clear and addAll below show up after
		// notifyDataSetChanged.
		adapter = new SS9ChatAdapter(App.getContextOfApplication(), chatnew, Tools.returnMaxWithForChat(this));
		
		String lastDate = LocalStorage.getLastChatUpdate(opponentUsername);

		DB_ChatsDataSource datasource;
		datasource = new DB_ChatsDataSource(this);
		datasource.open();

		chatnew.clear();
		
		ArrayList<SS9ChatRow> data = datasource.getAllChatMessages(opponentUsername);
		
		// set delete
		if(data.size() > 0){
	   		// Stored history exists, so the top bar is switched to the variant keyed by the class
	   		// name plus "Delete", which offers the delete button.
	   		Tools.fixTopLayout(topLayout, defaultBackButton, rightButton, getClass().getSimpleName() + "Delete");
		}
        
		
		chatnew.addAll(data);
		
		adapter.notifyDataSetChanged();
		L.toast(getApplicationContext(), datasource.getLastDate(opponentUsername));
		// lastDate becomes the newest stored message's date and is saved, so the fetch below asks
		// only for later messages; an empty string means nothing is stored and the full history is
		// requested.
		lastDate = datasource.getLastDate(opponentUsername);

		LocalStorage.setLastChatUpdate(opponentUsername, lastDate);
		
		datasource.close();
				
		final ListView listview = (ListView) findViewById(R.id.chatList);
		listview.setAdapter(adapter);
		if (lastDate.length() == 0) {
			new AsyncApiCall(ASyncGetChat, this, false).execute(WebApi.getChatASync(opponentUsername));
		} else {
			new AsyncApiCall(ASyncGetChat, this, false).execute(WebApi.getChatFromTimeASync(opponentUsername, lastDate));
		}
		
		TextView playerInfoUserTextView = (TextView) findViewById(R.id.userOpponent);		
		playerInfoUserTextView.setText(opponentUsername);
		Tools.fixUsernameForTextView(playerInfoUserTextView, opponentUsername).setTypeface(Fonts.returnFont(getApplicationContext(), "fonts/roboto_bold.ttf"));		
		
		
		// Converts the dimension to whole pixels by adding 0.5 before truncating, e.g. 47.6
		// becomes 48.
		int dim = (int) (getResources().getDimension(R.dimen.avatarProfileMedium) + 0.5f);
		final ImageView playerInfoAvatarProfilePicImageView = (ImageView) findViewById(R.id.avatarProfilePic);
		// A server picture is used when a name is given, otherwise a stock avatar from the gender
		// extra; if gender is null too, onTaskCompleted sets the avatar from the server's
		// avatarId.
		if (!"".equals(opponentProfilePic)) { 
			Picasso.get().load(WebApi.getPicAvatar(opponentProfilePic)).resize(dim, dim).transform(new RoundedTransformation(dim / 2, 0)).into(playerInfoAvatarProfilePicImageView);
		} else if(gender != null) {
			setProfilePicByGender(gender);
		}
		
		final EditText chatEdit = (EditText) findViewById(R.id.chatEdit);

		final ImageView chatOk = (ImageView) findViewById(R.id.chatOk);
		// Sending trims the text and URL-encodes it as UTF-8. It appends the row to the list at
		// once and posts it. The button stays disabled until the ASyncPostChat reply re-enables
		// it. chatText is kept in a field because onTaskCompleted rebuilds the row from it to
		// store it.
		chatOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				chatText = chatEdit.getText().toString();
				if (chatText.length() > 0) {
					// imidiately disable
					chatOk.setClickable(false);
					chatOk.setImageResource(R.drawable.ss99_button_go_middle_pushed);
					
					chatText = chatText.trim();
					try {
						String URLtext = URLEncoder.encode(chatText, "UTF-8");

						SS9ChatRow chatRow = new SS9ChatRow(LocalStorage.getUsername(), chatText);
						chatnew.add(chatRow);
						adapter.notifyDataSetChanged();
						new AsyncApiCall(ASyncPostChat, SS9ChatActivity.this, false).execute(WebApi.postChatASync(opponentUsername, URLtext, gameId));

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		});

		// Starts disabled; the watcher below enables it only while the box holds text.
		chatOk.setClickable(false);

		
		chatEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String text = chatEdit.getText().toString();
				if (text.length() > 0) {
					chatOk.setImageResource(R.drawable.ss99_button_go_middle_state);
					chatOk.setClickable(true);
				} else {
					chatOk.setImageResource(R.drawable.ss99_button_go_middle_pushed);
					chatOk.setClickable(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		});
				
	}
	
	/**
	 * An avatarId of "2" picks the female stock image and any other value picks the male one;
	 * callers pass the gender extra or the first character of the server's avatarId.
	 */
	private void setProfilePicByGender(String avatarId) {
		L.debug("gender avatarId:" + avatarId);
		final ImageView playerInfoAvatarProfilePicImageView = (ImageView) findViewById(R.id.avatarProfilePic);
		int dim = (int) (getResources().getDimension(R.dimen.avatarProfileMedium) + 0.5f);
		if(avatarId.equals("2")){
			Picasso.get().load(R.drawable.ss99_avatar_neutral_id_female2).resize(dim, dim).transform(new RoundedTransformation(dim / 2, 0)).into(playerInfoAvatarProfilePicImageView);			
		} else {
			Picasso.get().load(R.drawable.ss99_avatar_neutral_id_male2).resize(dim, dim).transform(new RoundedTransformation(dim / 2, 0)).into(playerInfoAvatarProfilePicImageView);			
		}
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Routes the back key by hand only before Eclair; later versions call onBackPressed
	    // themselves, and the key still goes on to the superclass.
	    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
	            && (keyCode == KeyEvent.KEYCODE_BACK)
	            && (event.getRepeatCount() == 0)) {
	        onBackPressed();
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back goes to returnActivity's chosen screen instead of just finishing.
	 */
	@Override
	public void onBackPressed() {
		returnActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before handleIntent, which looks up its views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ss9_chat);
		doAfterSetContentView();

		
		opponentUsername = getIntent().getExtras().getString("opponentUsername");
		gameId = getIntent().getExtras().getString("gameId");
		returnTo = getIntent().getExtras().getString("returnTo");
		returnToProfile = getIntent().getExtras().getString("returnToProfile");
		gender = getIntent().getExtras().getString("gender");
		opponentProfilePic = getIntent().getExtras().getString("opponentProfilePic");
		if(getIntent().hasExtra("group")) LocalStorage.setActiveGroup(getIntent().getExtras().getInt("group"));
		
		L.debug("ss9 on create");
		L.debug("ss9 chat user" + opponentUsername);
		L.debug("ss9 chat gameid" + gameId);
		handleIntent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks this opponent as the open chat while visible; the receiver and timer started here
		// are removed in onPause, so polling happens only in the foreground.
		LocalStorage.setActiveChat(opponentUsername);
		aSyncKilled = false;
		
		LocalBroadcastManager.getInstance(this).registerReceiver(myChatReceiver, new IntentFilter("chatEvent"));
		reloadChat.postDelayed(myRunnable, timerSeconds * 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();

		aSyncKilled = true; 
		
		L.debug("JalsaVan", "SS9 Pause");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(myChatReceiver);
		reloadChat.removeCallbacks(myRunnable);
		LocalStorage.setActiveChat("");
	}

	@Override
	protected void onDestroy() {
		aSyncKilled = true;
		chatnew.clear();
		LocalStorage.setActiveChat("");
		Tools.unbindDrawables(findViewById(R.id.activityRoot));
		System.gc();
		super.onDestroy();
	}

	/**
	 * Checks the destination in order. "SS16" goes back to the profile. Any other returnTo with a
	 * positive gameId goes back to the game. Everything else, including a null returnTo, goes to
	 * the chat partners list.
	 */
	private void returnActivity() {

		if (returnTo != null) {
			if (returnTo.equals("SS16")) {
				Tools.goBackProfileActivity(this, opponentUsername, gameId, returnToProfile);
				return;
			} else {
				if (gameId != null && !gameId.isEmpty() && Integer.parseInt(gameId) > 0) {
					Tools.goBackGameActivity(this, gameId);
					return;
				}
			}
		}

		Tools.goBackNewChatPartnersActivity(this);
	}
 
	/**
	 * Fetches from the saved last date and reposts itself every timerSeconds, so it repeats until
	 * onPause removes it; onTaskCompleted advances that date as it stores messages.
	 */
	final private Runnable myRunnable = new Runnable() {
		public void run() {
			String lastDate = LocalStorage.getLastChatUpdate(opponentUsername);

			if (lastDate.length() == 0) {
				new AsyncApiCall(ASyncGetChat, SS9ChatActivity.this, false).execute(WebApi.getChatASync(opponentUsername));
			} else {
				new AsyncApiCall(ASyncGetChat, SS9ChatActivity.this, false).execute(WebApi.getChatFromTimeASync(opponentUsername, lastDate));
			}
			reloadChat.postDelayed(myRunnable, timerSeconds * 1000);
		}
	};

	/**
	 * The Bundle variant of the callback is not used here and does nothing.
	 */
	public void onTaskCompleted(int responseTask, Bundle data, String responseString){};
	
	/**
	 * validateJSON returns null for an unusable reply, and the method then returns before opening
	 * the database, as it does when the screen is no longer active.
	 */
	public void onTaskCompleted(int responseTask, String responseString) {
		final JSONObject respJSON;
		final WeakReference<SS9ChatActivity> ssactivityweak = new WeakReference<SS9ChatActivity>(this); 
		final Context context = ssactivityweak.get(); 

		respJSON = WebInterface.validateJSON(context, responseString); 
		if ((respJSON == null) || aSyncKilled) {
			return; 
		}
		DB_ChatsDataSource datasource;
		datasource = new DB_ChatsDataSource(SS9ChatActivity.this);
		datasource.open();
			
		// A post reply re-enables the send button, empties the box and stores the sent text with
		// the server's objectId and createdAt.
		if (responseTask == ASyncPostChat) { 
			// wait on more chats
			ImageView chatOk = (ImageView) findViewById(R.id.chatOk);
			chatOk.setClickable(true);
			chatOk.setImageResource(R.drawable.ss99_button_go_middle_state);
						
			// clear text
			EditText chatEdit = (EditText) findViewById(R.id.chatEdit);
			chatEdit.setText("");

			
			// create note it is allready on chat list
			SS9ChatRow chatRow = new SS9ChatRow(LocalStorage.getUsername(), chatText);
			String createdAt = respJSON.optString("createdAt");
			String messageObjectId = respJSON.optString("objectId");
			if(createdAt != null && messageObjectId != null){	
				datasource.createChatMessage(chatRow, opponentUsername, messageObjectId, createdAt);

				// set delete icon
				final View topLayout = findViewById(R.id.topLayout);
		    	Tools.fixTopLayout(topLayout, defaultBackButton, rightButton, getClass().getSimpleName() + "Delete");
			} 
			
			// clear before next message
			chatText = "";

		} else if (responseTask == ASyncGetChat) { 
			
			// get chat from date
			JSONArray results;
			results = respJSON.optJSONArray("results");
			// Without a gender extra the avatar comes from the first character of the server's
			// avatarId, e.g. "2" gives the female image.
			if(gender == null) {
				String avatarId = respJSON.optString("avatarId", "");
				if(avatarId.length() > 0) {
					setProfilePicByGender(avatarId.substring(0, 1));	
				}
			}
			
			if (results != null) {
				String user, message, messageObjectId, createdAt;
				for (int i = 0; i < results.length(); i++) {
					JSONObject result;
					result = (JSONObject) results.opt(i);
					user = result.optString("sender");
					message = result.optString("message");
					messageObjectId = result.optString("objectId");
					createdAt = result.optString("createdAt");

					if (user != null && message != null && messageObjectId != null && createdAt != null) {
						// to chat data
						SS9ChatRow chatRow = new SS9ChatRow(user, Tools.removeSlash(message));
						// save date to profile
						datasource.createChatMessage(chatRow, opponentUsername, messageObjectId, createdAt);
						// The saved last date advances with each stored message and ends at the
						// last result's createdAt, which the next fetch starts from.
						LocalStorage.setLastChatUpdate(opponentUsername, createdAt);
					}
				}
			}

			// The list is rebuilt from the database rather than appended to, so rows added at send
			// time give way to their stored copies.
			chatnew.clear();		
			
			// get all messages
			ArrayList<SS9ChatRow> data = datasource.getAllChatMessages(opponentUsername);

			if(data.size() > 0){
				// set delete icon
				final View topLayout = findViewById(R.id.topLayout);
		    	Tools.fixTopLayout(topLayout, defaultBackButton, rightButton, getClass().getSimpleName() + "Delete");
			}
			
			
			// update chat
			chatnew.addAll(data);
			adapter.notifyDataSetChanged();

		} else if (responseTask == ASyncDeleteChat) { 
			// Clears the stored rows and the list, and sets the top bar back to the variant
			// without the delete button.
			datasource.deleteChatMessages(opponentUsername);

			chatnew.clear();
			adapter.notifyDataSetChanged();
			final View topLayout = findViewById(R.id.topLayout);
	    	Tools.fixTopLayout(topLayout, defaultBackButton, rightButton, getClass().getSimpleName());
		}

		// Closed for every task that reaches this point, including unknown codes.
		datasource.close();
	}

	/**
	 * A local "chatEvent" broadcast triggers an immediate fetch, the same request the timer makes.
	 */
	private BroadcastReceiver myChatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String lastDate = LocalStorage.getLastChatUpdate(opponentUsername);

			if (lastDate.length() == 0) {
				new AsyncApiCall(ASyncGetChat, SS9ChatActivity.this, false).execute(WebApi.getChatASync(opponentUsername));
			} else {
				new AsyncApiCall(ASyncGetChat, SS9ChatActivity.this, false).execute(WebApi.getChatFromTimeASync(opponentUsername, lastDate));
			}

		}

	};
}
