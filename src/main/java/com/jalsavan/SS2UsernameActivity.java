/*
 * Second sign-up screen: it collects a username and an avatar gender, then creates the account as
 * an email user or as a Facebook user, chosen by the "type" extra. onCreate reads the sign-up
 * values passed from the previous screen. It wires two OK buttons to one listener, and for
 * Facebook sign-ups it preselects the avatar from the gender it was given. On success, account
 * creation stores the login locally, tags the push and chat services with the new user id, and
 * starts an asynchronous load of the user's groups. onTaskCompleted caches those groups and moves
 * on to either the terms screen or the main screen.
 */
package com.jalsavan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.appevents.AppEventsLogger;
import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SS2UsernameActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted
{
	private ImageView avatarBoyButton;
	private ImageView avatarGirlButton;
	private ImageView mainOkButton;
	private FirebaseAnalytics mFirebaseAnalytics;
	
	/**
	 * Selected avatar gender: "" for none, otherwise Tools.AVATAR_MALE or Tools.AVATAR_FEMALE. The
	 * avatar click methods toggle it, and both account-creation calls send it.
	 */
	private String gender = "";
	private String fbUsername = "";
	/**
	 * Decides in onTaskCompleted whether the terms screen comes before the main screen.
	 */
	private Boolean termsNecessary;
	/**
	 * When true, the avatar can't be deselected and OK won't continue without one. Like
	 * termsNecessary, it is false only when the prefs_terms_necessary parameter equals "0".
	 */
	private Boolean genderNecessary;
	/**
	 * Slot id given to AsyncApiCall for the groups request and matched again in onTaskCompleted to
	 * recognise its reply.
	 */
	private int LOAD_MYGROUPS = 0;

	@Override
	protected void attachBaseContext(Context base)
	{
		// Wraps the base context with the locale saved in LocalStorage, so resources load in the
		// user's chosen language.
		super.attachBaseContext(MyContextWrapper.wrap(base, new Locale(LocalStorage.getLocale())));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Paired with reportActivityStop in onStop so Google Analytics sees when the screen starts
		// and stops.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// Set screen name.
		mFirebaseAnalytics.setCurrentScreen(this, "SS2", null);

		// All sign-up values come from the launching intent's extras; those used inside the OK
		// listener below must be final or effectively final because the listener captures them.
		final String email = getIntent().getExtras().getString("email");
		final String password = getIntent().getExtras().getString("password");
		final String type = getIntent().getExtras().getString("type");
		final String username = getIntent().getExtras().getString("username");
		// This local gender shadows the field and only drives the avatar preselection for Facebook
		// users at the end of onCreate, while the field itself starts empty.
		String gender = getIntent().getExtras().getString("gender");
		final String fbid = getIntent().getExtras().getString("fbid");
		final String fbname = getIntent().getExtras().getString("fbname");
		final String fullname = getIntent().getExtras().getString("fullname");
		final String timezone = getIntent().getExtras().getString("timezone");
		String locale = getIntent().getExtras().getString("locale");
		String ageRangeMin = getIntent().getExtras().getString("ageRangeMin");
		String ageRangeMax = getIntent().getExtras().getString("ageRangeMax");
		String fBuserAccessToken = getIntent().getExtras().getString("fBuserAccessToken");
		
		// Any value other than "0" makes the terms step required.
		if (LocalStorage.getPrefsInitialParameter("prefs_terms_necessary").equals("0"))
			termsNecessary = false;
		else
			termsNecessary = true;
		
		if (LocalStorage.getPrefsInitialParameter("prefs_terms_necessary").equals("0"))
			genderNecessary = false;
		else
			genderNecessary = true;
		
		L.debug("JalsaVan", "username activity email: " + email);
		L.debug("JalsaVan", "username activity type: " + type);
		L.debug("JalsaVan", "username activity username: " + username);
		L.debug("JalsaVan", "username activity gender: " + gender);
		L.debug("JalsaVan", "username activity fbid: " + fbid);
		L.debug("JalsaVan", "username activity name: " + fbname);
		L.debug("JalsaVan", "username activity name: " + fullname);
		L.debug("JalsaVan", "username activity timezone: " + timezone);
		L.debug("JalsaVan", "username activity locale: " + locale);
		L.debug("JalsaVan", "username activity ageRangeMin: " + ageRangeMin);
		L.debug("JalsaVan", "username activity ageRangeMax: " + ageRangeMax);

		setContentView(R.layout.ss2_main_username);

		doAfterSetContentView();

		Typeface tf = Fonts.returnFont(this.getApplicationContext(), "fonts/roboto_medium.ttf");
		final EditText username_edittext = (EditText) findViewById(R.id.username);
		username_edittext.setTypeface(tf);

		avatarBoyButton = (ImageView) findViewById(R.id.avatarBoy);
		avatarBoyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Sounds.buttonClick();

				onAvatarBoyButtonButtonClicked();
			}
		});

		avatarGirlButton = (ImageView) findViewById(R.id.avatarGirl);
		avatarGirlButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Sounds.buttonClick();

				onAvatarGirlButtonButtonClicked();
			}
		});

		mainOkButton = (ImageView) findViewById(R.id.mainOk);

		// A second OK button that is shown with a glow while the username field is empty; both
		// buttons share the listener below.
		final ImageView secondOkButton = (ImageView) findViewById(R.id.mainOk2);

		// listener shared by both ok buttons
		View.OnClickListener okBtnListener = new View.OnClickListener() {
			public void onClick(View view) {
				// Clicking the second button also hides the main one.
				if (view.equals(secondOkButton)) {
					mainOkButton.setVisibility(View.INVISIBLE);
				}

				Sounds.buttonClick();

				// Without a connection no account request is made; a NoInternetDialog is shown
				// instead.
				if (WebInterface.hasInternetConnection()) {
					String encodedFullName = "";
					try {
						// The full name is URL-encoded as UTF-8 before it is sent, so "Ann Lee"
						// becomes "Ann+Lee". If encoding throws, the empty string is passed
						// instead.
						encodedFullName = URLEncoder.encode(fullname, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}

					// The field's current text is passed as the username argument, so a Facebook
					// sign-up stores what the user typed rather than the intent's username extra.
					onMainOkButtonClicked(email, password, type, fbid, fbname, username_edittext.getText().toString(),
							encodedFullName, timezone, locale, ageRangeMin, ageRangeMax, fBuserAccessToken);
				} else {
					new NoInternetDialog(SS2UsernameActivity.this) {

						@Override
						public void run() {
						}
					};
				}
			}
		};
		mainOkButton.setOnClickListener(okBtnListener);
		secondOkButton.setOnClickListener(okBtnListener);

		// setOnClickListener makes a view clickable, so both buttons are switched back off here;
		// only the text watcher enables the main one.
		mainOkButton.setClickable(false);
		secondOkButton.setClickable(false);

		// One glow animation is shared by both buttons; it is started on the second button when
		// the field empties and cleared when the field has text.
		final Animation animation = Tools.getButtonGlowAnimation(mainOkButton, secondOkButton);
		// addTextChangedListener
		final EditText usernameInput = username_edittext;
		usernameInput.addTextChangedListener(new TextWatcher() {

			// TextWatcher methods
			public void afterTextChanged(Editable s) {
				// check length
				if (usernameInput.getText().toString().length() == 0) {
					mainOkButton.setImageResource(R.drawable.ss99_button_go_big_pushed);
					mainOkButton.setClickable(false);

					// show second button
					secondOkButton.setImageResource(R.drawable.ss99_button_go_big_glow_state);
					secondOkButton.setVisibility(View.VISIBLE);
					secondOkButton.startAnimation(animation);

				} else {
					// Any text: the main button becomes clickable and drops its pressed state.
					mainOkButton.setImageResource(R.drawable.ss99_button_go_big_state);
					mainOkButton.setClickable(true);
					mainOkButton.setPressed(false);
					// stop the glow on the second button
					secondOkButton.clearAnimation();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// For Facebook sign-ups the username field is cleared, and a gender from Facebook selects
		// the matching avatar by simulating its click. A gender matching neither constant leaves
		// no avatar selected.
		if (type.equals(Tools.USER_FB)) {
			// The gender extra may be missing; treating null as empty keeps the length() call
			// below from throwing.
			if (gender == null)
				gender = "";
			fbUsername = "";
			usernameInput.setText("");
			
			if (gender.length() > 0)
			{				
				if (gender.equals(Tools.AVATAR_MALE)) {
					onAvatarBoyButtonButtonClicked();
				} else if (gender.equals(Tools.AVATAR_FEMALE)) {
					onAvatarGirlButtonButtonClicked();
				}				
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Build.VERSION.SDK is the API level as a string. Before Eclair there is no onBackPressed
		// dispatch, so the first Back press is routed to it here; later versions take the default
		// path.
		int sdk = Integer.parseInt(Build.VERSION.SDK);
		if (sdk < Build.VERSION_CODES.ECLAIR && keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed()
	{
		// Back returns to the account screen and finishes this one, so it isn't left on the back
		// stack.
		Intent i = new Intent(getApplicationContext(), SS0AccountActivity.class);
		startActivity(i);

		finish();
	}

	/**
	 * Toggles the boy avatar. From none or girl it selects boy; tapping boy again clears the
	 * choice only when gender isn't required. For example, "" goes to male and then back to ""
	 * when genderNecessary is false, but stays male when it is true.
	 */
	private void onAvatarBoyButtonButtonClicked()
	{
		if (gender.equals(Tools.AVATAR_FEMALE) || gender.equals("")) {
			avatarBoyButton.setImageResource(R.drawable.ss2_button_avatar_male_active);
			avatarGirlButton.setImageResource(R.drawable.ss2_button_avatar_female_inactive);
			gender = Tools.AVATAR_MALE;
		} else if (gender.equals(Tools.AVATAR_MALE)) {
			if (!genderNecessary) {
				avatarBoyButton.setImageResource(R.drawable.ss2_button_avatar_male_inactive);
				avatarGirlButton.setImageResource(R.drawable.ss2_button_avatar_female_inactive);
				gender = "";
			}
		}
	}
	
	/**
	 * Mirror of the boy toggle for the girl avatar, with the same deselect rule.
	 */
	private void onAvatarGirlButtonButtonClicked()
	{
		if (gender.equals(Tools.AVATAR_MALE) || gender.equals("")) {
			avatarBoyButton.setImageResource(R.drawable.ss2_button_avatar_male_inactive);
			avatarGirlButton.setImageResource(R.drawable.ss2_button_avatar_female_active);
			gender = Tools.AVATAR_FEMALE;
		} else if (gender.equals(Tools.AVATAR_FEMALE)) {
			if (!genderNecessary) {
				avatarBoyButton.setImageResource(R.drawable.ss2_button_avatar_male_inactive);
				avatarGirlButton.setImageResource(R.drawable.ss2_button_avatar_female_inactive);
				gender = "";
			}
		}
	}

	private void onMainOkButtonClicked(final String email, final String password, final String type, final String fbid,
			final String fbname, final String username, final String fullname, final String timezone,
			final String locale, final String ageRangeMin, final String ageRangeMax, final String fBuserAccessToken)
	{
		// The username is read again from the field here, while the username argument is forwarded
		// unchanged to newUserFb.
		final EditText username_edittext = (EditText) findViewById(R.id.username);
		final String username_string = username_edittext.getText().toString();

		// Check username entered
		if (username_string == null || username_string.length() == 0) {
			String notification = this.getResources().getString(R.string.ss2_empty_username);
			Tools.toast(getApplicationContext(), notification);
		} else {
			// A missing avatar blocks sign-up only when gender is required; otherwise an empty
			// gender is sent.
			if (gender.length() == 0 && genderNecessary) {
				String notification = this.getResources().getString(R.string.ss2_select_avatar);
				Tools.toast(getApplicationContext(), notification);
			} else {
				//New User Login Requested
				//Facebook App Events
				AppEventsLogger logger = AppEventsLogger.newLogger(this);
				// The Facebook app event is logged before the request, so it counts every attempt,
				// including ones the server later refuses.
				logger.logEvent("new_user_creation");

				// A type matching neither constant logs the event but sends no request.
				if (type.equals(Tools.USER_EMAIL)) {
					// Request new user type email
					newUserEmail(email, password, username_string);
				} else if (type.equals(Tools.USER_FB)) {
					// Request new user type fb

					newUserFb(email, username_string, fbid, fbname, username, fullname, timezone, locale, ageRangeMin,
							ageRangeMax, fBuserAccessToken);
				}
			}
		}
	}

	/**
	 * Creates an email-type account with the selected gender. When the reply's success is "1", it
	 * saves the login with the password hashed by WebApi.sha1Hash, then continues with the shared
	 * post-login steps.
	 */
	private void newUserEmail(String email, String password, String username_string)
	{
		JSONObject response = WebApi.newUserEmailType(this.getApplicationContext(), email, password, username_string,
				gender);
		try {
			// success and showMsgBox are required keys; if either is missing, a JSONException is
			// thrown, caught below, and every later step is skipped.
			String success = response.getString("success");
			int showMsgBox = response.getInt("showMsgBox");

			// showMsgBox 1 means the reply carries a message to toast. A non-empty
			// suggestedUsername then replaces the field text so the user can submit again.
			if (showMsgBox == 1) {
				String msg = response.getString("msg");

				Tools.toast(getApplicationContext(), msg);

				String suggestedUsername = response.optString("suggestedUsername");
				if (suggestedUsername.length() > 0 && !suggestedUsername.equals(null)) {
					((EditText) findViewById(R.id.username)).setText(suggestedUsername);
				}
			}

			if (success.equals("1")) {
				LocalStorage.setEmailLogin(email, WebApi.sha1Hash(password), username_string, gender);
				LocalStorage.setUserId(response.getString("userId"));
				LocalStorage.setUserLogin(true);

				// The push tags are deleted and then resent, so the device is tagged with the new
				// user id and the backend language; subscription is then switched on.
				OneSignal.deleteTag("language");
				OneSignal.deleteTag("userId");
				OneSignal.sendTag("userId",  LocalStorage.getUserId());
				OneSignal.sendTag("language", LocalStorage.getLanguageForBackend());
				OneSignal.setSubscription(true);
				
				// The chat user's first name becomes the chosen username. setUser and
				// setUserProperties can throw MethodNotAllowedException, which is only printed, so
				// sign-up carries on.
				FreshchatUser freshchatUser = Freshchat.getInstance(getApplicationContext()).getUser();
				freshchatUser.setFirstName(username_string);
				try {
					Freshchat.getInstance(getApplicationContext()).setUser(freshchatUser);
				} catch (MethodNotAllowedException e) {
					e.printStackTrace();
				}
				
				Map<String,String> properties = new HashMap<>();
				properties.put("userId", response.optString("userId", ""));
				properties.put("userType", LocalStorage.getType());
				// getIsProUser() == 1 maps to "pro"; any other value maps to "not-pro".
				properties.put("pro", (LocalStorage.getIsProUser() == 1 ? "pro" : "not-pro"));
				try {
					Freshchat.getInstance(getApplicationContext()).setUserProperties(properties);
				} catch (MethodNotAllowedException e) {
					e.printStackTrace();
				}
				
				// Groups load asynchronously; this screen is left only from onTaskCompleted, once
				// the reply for slot LOAD_MYGROUPS arrives.
				AsyncApiCall task = new AsyncApiCall(LOAD_MYGROUPS, SS2UsernameActivity.this, false);
				task.execute(WebApi.getMyGroups());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Facebook counterpart of newUserEmail. It sends the Facebook id, access token and profile
	 * fields together with the typed username and gender. On success it stores a Facebook login
	 * instead of an email one, and the follow-up steps are the same.
	 */
	private void newUserFb(String email, String username_string, String fbid, String fbname, String username,
			String fullname, String timezone, String locale, String ageRangeMin, String ageRangeMax, String fBuserAccessToken)
	{
		JSONObject response = WebApi.newUserFbType(this.getApplicationContext(), email, fbid, username_string, username,
				gender, fullname, timezone, locale, ageRangeMin, ageRangeMax, fBuserAccessToken);
		try {

			String success = response.getString("success");
			int showMsgBox = response.getInt("showMsgBox");

			if (showMsgBox == 1) {
				String msg = response.getString("msg");


				Tools.toast(getApplicationContext(), msg);


				L.debug("JalsaVan", msg);
				

				String suggestedUsername = response.optString("suggestedUsername");
				if (suggestedUsername.length() > 0 && !suggestedUsername.equals(null)) {
					((EditText) findViewById(R.id.username)).setText(suggestedUsername);
				}
			}

			if (success.equals("1")) {
				LocalStorage.setUserLogin(true);
				LocalStorage.setFbLogin(fbid, email, username, gender, fBuserAccessToken);
				LocalStorage.setUserId(response.getString("userId"));

				OneSignal.deleteTag("language");
				OneSignal.deleteTag("userId");
				OneSignal.sendTag("userId",  LocalStorage.getUserId());
				OneSignal.sendTag("language", LocalStorage.getLanguageForBackend());
				OneSignal.setSubscription(true);
				
				FreshchatUser freshchatUser = Freshchat.getInstance(getApplicationContext()).getUser();
				freshchatUser.setFirstName(username_string);
				try {
					Freshchat.getInstance(getApplicationContext()).setUser(freshchatUser);
				} catch (MethodNotAllowedException e) {
					e.printStackTrace();
				}
				
				Map<String,String> properties = new HashMap<>();
				properties.put("userId", response.optString("userId", ""));
				properties.put("userType", LocalStorage.getType());
				properties.put("pro", (LocalStorage.getIsProUser() == 1 ? "pro" : "not-pro"));
				try {
					Freshchat.getInstance(getApplicationContext()).setUserProperties(properties);
				} catch (MethodNotAllowedException e) {
					e.printStackTrace();
				}
				
				AsyncApiCall task = new AsyncApiCall(LOAD_MYGROUPS, SS2UsernameActivity.this, false);
				task.execute(WebApi.getMyGroups());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onTaskCompleted(int slot, String apiResponse) {
		// When validateJSON returns null nothing happens, and the user stays on this screen.
		JSONObject response = WebInterface.validateJSON(SS2UsernameActivity.this, apiResponse);
		if (response != null) {
			if (slot == LOAD_MYGROUPS) {
				
				// The same groups array feeds both the cache and the categories; optJSONArray
				// yields null when the key is absent.
				Cache.cacheGroups(response.optJSONArray("groups"));
				Categories.createCategories(response.optJSONArray("groups"), false, getApplicationContext());

				// groupIdActive defaults to 0 when the reply lacks it.
				LocalStorage.setActiveGroup(response.optInt("groupIdActive", 0));
				
				Bundle data = new Bundle();
				// The destination bundle goes only to the terms screen and names ss3 as the screen
				// that follows it.
				data.putString("destination", ActivityLoader.ss3);
				if (termsNecessary) {
					ActivityLoader.load(SS2UsernameActivity.this, ActivityLoader.ss17Personal, data);					
				} else {
					// With no terms step, push-service consent is granted here before going
					// straight to ss3.
					OneSignal.provideUserConsent(true);
					ActivityLoader.load(SS2UsernameActivity.this, ActivityLoader.ss3);
				}
			}
		}
	}

	/**
	 * Required by AsyncApiCallOnTaskCompleted; this screen does nothing in this variant.
	 */
	@Override
	public void onTaskCompleted(int slot, Bundle data, String apiResponse)
	{
	}
}
