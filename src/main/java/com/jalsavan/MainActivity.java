/*
 * Runs the email/password and Facebook login screen: the "action" intent extra picks either the
 * new-player or the existing-account form, and a text watcher lights up the go button once the
 * fields hold enough input. A click on go checks the input and calls WebApi synchronously. For an
 * existing account it stores the returned user data and starts an async groups request, whose
 * reply in onTaskCompleted caches the groups and opens the next screen. For a new player it hands
 * email and password to SS2UsernameActivity. The Facebook path fetches the profile on a joined
 * thread into static fields, then checks whether the Facebook id already has an account.
 */
package com.jalsavan;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;
import com.jalsavan.util.CustomAlertDialog;
import com.jalsavan.util.TransparentTouchListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {
	
	/**
	 * Both constants are matched against the "action" extra read in onCreate; a value matching
	 * neither leaves the layout as declared.
	 */
	private final String ACTION_EXISTING_ACCOUNT = "existing_player";
	private final String ACTION_NEW_PLAYER = "new_player";
	/**
	 * Tags the groups request so onTaskCompleted can tell its reply apart; both login paths create
	 * AsyncApiCall with this code.
	 */
	private int LOAD_MYGROUPS = 0;
	private Dialog progressDialog;
	private ImageView loginButton;
	private ImageView fBloginButton;
	private CallbackManager callbackManager;
	/**
	 * Static so that the background Graph request thread and checkFbUserAlreadyHasAccount share
	 * one value; onDestroy resets both fields so a later instance does not reuse an old Facebook
	 * user.
	 */
	private static AccessToken fBuserAccessToken;
	private static JSONObject fBuser = null;
	/**
	 * Both flags are set once in onCreate from the initial prefs: only the exact string "0" gives
	 * false, and any other value gives true.
	 */
	private Boolean emailNecessary;
	private Boolean termsNecessary;
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onStart() {
		super.onStart();
		// Send app measurement data to Google.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the locale held in LocalStorage, so resources for this screen
        // resolve in the user's chosen language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, new Locale(LocalStorage.getLocale())));
    }
	

	@Override
	protected void onStop() {
		super.onStop();

		// Stop the analytics tracking.
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}


	/**
	 * This overload is left empty; replies for LOAD_MYGROUPS arrive through the two-argument
	 * version below.
	 */
	@Override
	public void onTaskCompleted(int actionCode, Bundle extras, String result) {
	}
	
	@Override
	protected void onDestroy() {
		// The static Facebook state outlives this instance, so it is cleared here before the
		// superclass teardown.
		fBuser = null;
		fBuserAccessToken = null;
		super.onDestroy();
	}

	@Override
	public void onTaskCompleted(int actionCode, String result) {
		// A null result from validateJSON skips all handling, and the user stays on this screen.
		JSONObject jObject = WebInterface.validateJSON(MainActivity.this, result);
		
		if (jObject != null && actionCode == LOAD_MYGROUPS) {
			
			// The same "groups" array is both cached and turned into categories; a missing key
			// gives null to both calls, and a missing "groupIdActive" gives group 0.
			Cache.cacheGroups(jObject.optJSONArray("groups"));
			Categories.createCategories(jObject.optJSONArray("groups"), false, getApplicationContext());
			LocalStorage.setActiveGroup(jObject.optInt("groupIdActive", 0));
			// Terms are shown only when they are needed and not yet accepted; the login paths call
			// setOptInTerms when the server's showTerms is 0, so that case goes straight on. The
			// "destination" extra tells the terms screen to continue to ss3 afterwards.
			if(!LocalStorage.getOptInTerms() && termsNecessary){
				Bundle bundle = new Bundle();
				bundle.putString("destination", ActivityLoader.ss3);
				ActivityLoader.load(MainActivity.this, ActivityLoader.ss17Personal, bundle);
			} else {
				OneSignal.provideUserConsent(true);
				ActivityLoader.load(MainActivity.this, ActivityLoader.ss3);
			}
		}
				
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Facebook SDK is initialised before the layout and before CallbackManager and
		// LoginManager are used further down.
		FacebookSdk.sdkInitialize(getApplicationContext());
		
		setContentView(R.layout.ss1_main);
		
		doAfterSetContentView();
		getApplication();
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this, "SS1", null);
		
		final EditText password_edittext = (EditText) findViewById(R.id.password);
		final EditText email_edittext = (EditText) findViewById(R.id.email);
		email_edittext.setText(LocalStorage.getEmail());
		Typeface myTypeface = Fonts.returnFont(getApplicationContext(), "fonts/roboto_medium.ttf");
		email_edittext.setTypeface(myTypeface);
		password_edittext.setTypeface(myTypeface);

		Bundle extras = getIntent().getExtras();
		// A starting intent without extras makes getExtras return null, so callers must always
		// pass an "action" string.
		final String action = extras.getString("action");

		String prefsEmailNecessary = LocalStorage.getPrefsInitialParameter("prefs_email_necessary");
		if (prefsEmailNecessary.equals("0")) {
			emailNecessary = false;
		}
		else {
			emailNecessary = true;
		}

		if (LocalStorage.getPrefsInitialParameter("prefs_terms_necessary").equals("0")){
			termsNecessary = false;
		} else {
			termsNecessary = true;
		}

		String newUserFieldText = LocalStorage.getPrefsInitialParameter("prefs_fieldTextSS1NewUser");
		String existingUserFieldText = LocalStorage.getPrefsInitialParameter("prefs_fieldTextSS1ExistingUser");
		
		TextView forgotPasswordText = (TextView) findViewById(R.id.ss1_text2);
		
		// New players get a different header image, 25dp high (50px at density 2.0), no
		// forgot-password link, and an emptied email field instead of the stored email.
		if (action.equals(ACTION_NEW_PLAYER)) {
			ImageView mainText = (ImageView) findViewById(R.id.ss1_text);
			mainText.setImageResource(R.drawable.ss1_text_new_player);
			mainText.getLayoutParams().height = Math.round (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()));
			forgotPasswordText.setVisibility(View.INVISIBLE);
			email_edittext.requestFocus();
			email_edittext.setText("");
			email_edittext.setHint(newUserFieldText);
		}
		else if (action.equals(ACTION_EXISTING_ACCOUNT)) {			
			email_edittext.setHint(existingUserFieldText);
		}

		
		loginButton = (ImageView) findViewById(R.id.mainOk);
		final ImageView loginButton2 = (ImageView) findViewById(R.id.mainOk2);
		
		View.OnClickListener loginClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The glow overlay button, when clicked, hides the base button under it before the
				// click is handled.
				if (v.equals(loginButton2)) {
					loginButton.setVisibility(View.INVISIBLE);
				}					
				
				Sounds.buttonClick();				
				
				if (WebInterface.hasInternetConnection()) {
					onMainOkButtonClicked(action);
				}
				
				else {
					// The empty run() means nothing follows the dialog beyond what
					// NoInternetDialog itself does.
					new NoInternetDialog(MainActivity.this) {
						@Override
						public void run() {
						}					
					};
					
				}
			}
		};
		
		loginButton.setOnClickListener(loginClickListener);
		// setClickable(false) comes after setOnClickListener because setting a listener marks an
		// Android view as clickable.
		loginButton.setClickable(false);
		loginButton2.setOnClickListener(loginClickListener);
		loginButton2.setClickable(false);
		
		// One animation object is shared by both buttons; the watcher starts and clears it on
		// loginButton2.
		final Animation animation = Tools.getButtonGlowAnimation(loginButton,loginButton2);

		TextWatcher inputWatcher = new TextWatcher() {
	         public void afterTextChanged(Editable s) {
	        	 int email_length = email_edittext.getText().toString().length();
	        	 int password_length = password_edittext.getText().toString().length();
	        	 
	        	 // Go glows when email and password are both filled, or when only the password is
	        	 // filled and email is optional. For example, an empty email with password "abc"
	        	 // and emailNecessary false glows, but the 6-character password rule is only
	        	 // checked on click.
	        	 if ((email_length > 0 && password_length > 0) || (email_length == 0 && password_length > 0 && emailNecessary == false)) {
	        		 loginButton.setImageResource(R.drawable.ss99_button_go_big_state);
	        		 loginButton2.setImageResource(R.drawable.ss99_button_go_big_glow_state);
	        		 loginButton2.setVisibility(View.VISIBLE);
		        	 loginButton2.startAnimation(animation);
	        	 }
	        	 else {
	        		 // Any other input resets the base button to its pushed image and stops the
	        		 // glow animation.
	        		 loginButton.setImageResource(R.drawable.ss99_button_go_big_pushed);
	        		 loginButton.setClickable(false);
	        		 loginButton.setPressed(false);
	        		 loginButton2.clearAnimation();
	        	 }
	         }
	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	         public void onTextChanged(CharSequence s, int start, int before, int count) {}
	     };
	     
	     email_edittext.addTextChangedListener(inputWatcher);
	     password_edittext.addTextChangedListener(inputWatcher);
		
	     // Facebook Login
	     fBloginButton = (ImageView) findViewById(R.id.facebookLogin);
	     callbackManager = CallbackManager.Factory.create();
	     // The callback fires only because onActivityResult forwards to callbackManager; on
	     // success the profile fetch must finish before the account check, which reads fBuser.
	     LoginManager.getInstance().registerCallback(callbackManager, 
	     new FacebookCallback<LoginResult>() {
	     @Override
	     	public void onSuccess(LoginResult loginResult) {
			 	getFacebookUserInBackground();    
			 	checkFbUserAlreadyHasAccount();    
	     }
	     @Override
	     	public void onCancel() {
		    L.toast(MainActivity.this, "Login Cancel");
	     }
	     @Override
	     	public void onError(FacebookException exception) {
		   L.toast(MainActivity.this, exception.getMessage());
	     }
	});   
	
	     fBloginButton.setOnTouchListener(new TransparentTouchListener());    
	     
	     fBloginButton.setOnClickListener(new View.OnClickListener() {
	    	 
	    	 @Override
	    	 public void onClick(View v) {    	
	    		 L.toast(MainActivity.this, "click facebook");
	    		 // The requested read permissions include email, gender and age range, which the
	    		 // Graph request later asks for as fields.
	    		 LoginManager.getInstance().logInWithReadPermissions(
	    				 MainActivity.this, Arrays.asList("email", 
	    						 "user_friends", "user_gender", "user_age_range"));   		 
	    	 }
	     });
		
		L.debug("JalsaVan", "localstorage email: "+ LocalStorage.getEmail());
		
		// Forgot Password
		forgotPasswordText.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				EditText email_edittext_forgot = (EditText) findViewById(R.id.email);
				String email_typed = email_edittext_forgot.getText().toString();
				
				// An empty email only shows a toast. Otherwise the reset request runs
				// synchronously, and a dialog appears only when showMsgBox is 1; a missing key
				// throws a JSONException that is printed and ignored.
				if (email_typed==null || email_typed.length()==0) {					
					String emailEmptyMsg = getResources().getString(R.string.ss1_email_empty);
					Tools.toast(getApplicationContext(), emailEmptyMsg);
				}
				else {					
					if (WebInterface.hasInternetConnection()) {
						JSONObject jObject = WebApi.sendNewPassword(email_typed);
						try {						
							if (jObject.getInt("showMsgBox") == 1) {
								String msg = jObject.getString("msg");
								String title = "";
								CustomAlertDialog alert = showDialogBox(title, msg);
								alert.show();						
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}										
					} else {				
						new NoInternetDialog(MainActivity.this) {
							@Override
							public void run() {
							}
							
						};
						
					}
				}
			}
		});	
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Only devices below API 5 (ECLAIR) route the back key here by hand; newer ones call
	    // onBackPressed through the framework.
	    if ((Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR)
	            && (keyCode == KeyEvent.KEYCODE_BACK)
	            && (event.getRepeatCount() == 0)) {	            
	        onBackPressed();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		
		// Back always returns to SS0AccountActivity and finishes this screen, whichever action
		// opened it.
		Intent intent = new Intent(getApplicationContext(), SS0AccountActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the Facebook login result to callbackManager; without it the registered
		// FacebookCallback never runs.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Although the request runs on a new thread, the join below makes the caller wait for it. When
	 * this returns, fBuser holds the profile, or is unchanged if the request failed.
	 */
	private static void getFacebookUserInBackground() {  
		Thread mythread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {	
					fBuserAccessToken = AccessToken.getCurrentAccessToken();
					GraphRequest request = GraphRequest.newMeRequest(
							fBuserAccessToken,
							new GraphRequest.GraphJSONObjectCallback() {
								@Override
								public void onCompleted(JSONObject jObject, GraphResponse response) {
									if(jObject != null) {
										L.debug("JalsaVan", jObject.toString());
										fBuser = jObject;
										L.debug("JalsaVan", "fb access token received");
									}									
								}
							});
				
					Bundle parameters = request.getParameters();
					// Asks the Graph "me" request for exactly the fields that
					// checkFbUserAlreadyHasAccount and LocalStorage read, such as id, email and
					// gender.
					parameters.putString("fields", "id,first_name,gender,last_name,name,age_range,email");
					request.setParameters(parameters);
					// executeAndWait is synchronous, so the callback has stored fBuser before the
					// thread ends; any exception is swallowed and leaves fBuser as it was.
					request.executeAndWait();

				} catch (Exception e) { 
				}
			}
		});
	
		mythread.start();
		try {
			// If the wait is interrupted, execution continues and the account check may see fBuser
			// still null.
			mythread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void checkFbUserAlreadyHasAccount(){
		// With no Facebook profile nothing happens at all, and the user gets no message.
		if(fBuser != null) {
			JSONObject jObject = WebApi.getUsernameTypeFb(this,
					fBuser.optString("id"), fBuserAccessToken.getToken());
			L.debug("JalsaVan", "Response: " + jObject.toString());

			try {
				String exists = jObject.getString("exists");
				if (jObject.getInt("showMsgBox") == 1) {
					String msg = jObject.getString("msg");
					Tools.toast(getApplicationContext(), msg);
				}

				// user not exist
				if (exists.equals("0")) {
					L.debug("JalsaVan", "fb user not exist - show username intent");
					Tools.startUsernameActivityForFb(MainActivity.this, fBuser, fBuserAccessToken.getToken());
				} else { // user exists
					String username = jObject.getString("username");
					L.debug("JalsaVan", "fb login");
					
					LocalStorage.setFbLogin(fBuser.optString("id", ""),
							fBuser.optString("email", ""), username,
							fBuser.optString("gender", ""),
							fBuserAccessToken.getToken());

					LocalStorage.setGender(fBuser.optString("gender", ""));
					LocalStorage.setUserLogin(true);
					LocalStorage.setUserId(jObject.getString("userId"));
					LocalStorage.setIsProUser(jObject.optInt("isPro", 0));
					LocalStorage.setTournamentMode(jObject.optInt("tournamentMode", 0));
					Ads.setStorageParameter(jObject);

					// A missing or 0 "showTerms" marks the terms as accepted, so onTaskCompleted
					// goes straight to ss3.
					if(jObject.optInt("showTerms", 0) == 0) {
						LocalStorage.setOptInTerms();
					}

					// The groups request is started after all LocalStorage writes, because its
					// reply reads the terms opt-in state.
					AsyncApiCall apiCall = new AsyncApiCall(LOAD_MYGROUPS,
							this, false);
					apiCall.execute(WebApi.getMyGroups());

					// Freshchat errors of type MethodNotAllowedException are only printed, so a
					// chat-profile failure never blocks login.
					FreshchatUser freshUser = Freshchat.getInstance(getApplicationContext()).getUser();
					freshUser.setFirstName(username);
					try {
						Freshchat.getInstance(getApplicationContext()).setUser(freshUser);
					} catch (MethodNotAllowedException e) {
						e.printStackTrace();
					}

					Map<String, String> userMeta = new HashMap<String, String>();
					userMeta.put("userId", jObject.optString("userId", ""));
					userMeta.put("userType", LocalStorage.getType());
					// The "pro" property is read back from LocalStorage, so it reflects the isPro
					// value stored just above (default 0 gives "not-pro").
					userMeta.put("pro", (LocalStorage.getIsProUser() == 1) ? "pro" : "not-pro");
					try {
						Freshchat.getInstance(getApplicationContext()).setUserProperties(userMeta);
					} catch (MethodNotAllowedException e) {
						e.printStackTrace();
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public final static boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
		
	private void onMainOkButtonClicked(String action) {
		EditText email_edit = (EditText) findViewById(R.id.email);
		EditText password_edit = (EditText) findViewById(R.id.password);
		String email_typed = email_edit.getText().toString();
		String password_typed = password_edit.getText().toString();
		
		L.debug("email necessary: " + emailNecessary);
		
		// && binds tighter than ||, so there are two failing cases: a required email that is
		// invalid, or an optional email that is typed but invalid for a new player. For example,
		// emailNecessary false with "abc" fails for new_player but passes for existing_player.
		if (!isValidEmail(email_typed) && emailNecessary 
				|| !emailNecessary && !email_typed.isEmpty() && !isValidEmail(email_typed) && action.equals("new_player")) {
			
			String emailNotValidMsg = getResources().getString(R.string.ss1_email_not_valid);
			Tools.toast(getApplicationContext(), emailNotValidMsg);
		}
		else if (password_typed.length()<6) {
			String passwordNotValidMsg = getResources().getString(R.string.ss1_password_not_valid);
			Tools.toast(getApplicationContext(), passwordNotValidMsg);
		}

		// existing player
		else if (action.equals(ACTION_EXISTING_ACCOUNT)) {
			
			// The login check runs synchronously, and every key read with getString must be
			// present or the whole branch ends in the JSONException handler.
			JSONObject jObject = WebApi.getUsernameTypeEmail(MainActivity.this, email_typed, password_typed);
			
			try {
				String exists = jObject.getString("exists");
				String loginSuccess = jObject.getString("loginSuccess");
				
				L.debug("JalsaVan", "exists: " + exists + " loginSuccess: " + loginSuccess);
				
				String showMsgBox = jObject.getString("showMsgBox");
				if (showMsgBox.equals("1")) {
					L.debug("JalsaVan", "show msgbox");
					String msg = jObject.getString("msg");
					Tools.toast(getApplicationContext(), msg);
				}
								
				// Login succeeds only when both "exists" and "loginSuccess" differ from "0"; a
				// failed login only logs, and any server msg is shown as a toast above.
				if (!exists.equals("0")){
					L.debug("JalsaVan", "user exist");
					if (loginSuccess.equals("0")){
						L.debug("JalsaVan", "login failed");
					}
					else {
						L.debug("JalsaVan", "login successful");
						
						String username = jObject.getString("username");
						String userId = jObject.getString("userId");
						String gender = jObject.getString("gender");

						// The password is stored as the output of WebApi.sha1Hash rather than as
						// typed, together with email and username.
						LocalStorage.setEmailLogin(email_typed, WebApi.sha1Hash(password_typed), username, "");
						LocalStorage.setUserId(userId);
						LocalStorage.setUserLogin(true);
						LocalStorage.setIsProUser(jObject.optInt("isPro", 0));
						LocalStorage.setTournamentMode(jObject.optInt("tournamentMode", 0));
						LocalStorage.setGender(gender);
						Ads.setStorageParameter(jObject);

						if(jObject.optInt("showTerms", 0) == 0) {
							LocalStorage.setOptInTerms();
						}


						FreshchatUser freshUser = Freshchat.getInstance(getApplicationContext()).getUser();
						freshUser.setFirstName(username);
						try {
							Freshchat.getInstance(getApplicationContext()).setUser(freshUser);
						} catch (MethodNotAllowedException e) {
							e.printStackTrace();
						}

						Map<String, String> userMeta = new HashMap<String, String>();
						userMeta.put("userId", jObject.optString("userId", ""));
						userMeta.put("userType", LocalStorage.getType());
						userMeta.put("pro", (LocalStorage.getIsProUser() == 1) ? "pro" : "not-pro");
						try {
							Freshchat.getInstance(getApplicationContext()).setUserProperties(userMeta);
						} catch (MethodNotAllowedException e) {
							e.printStackTrace();
						}
						
						// The groups request comes last so that the terms flag and user id are
						// stored before onTaskCompleted runs.
						AsyncApiCall apiCall = new AsyncApiCall(LOAD_MYGROUPS, this, false);
						apiCall.execute(WebApi.getMyGroups());
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		// new player
		else {

			// Any "exists" value other than "0" keeps the user on this screen, with only the
			// server's msg toast when showMsgBox is "1".
			JSONObject jObject = WebApi.checkEmailExists(MainActivity.this, email_typed);			
			try {
				String exists = jObject.getString("exists");
				String showMsgBox = jObject.getString("showMsgBox");
				if (showMsgBox.equals("1")) {
					L.debug("JalsaVan", "show msgbox");
					String msg = jObject.getString("msg");
					Tools.toast(getApplicationContext(), msg);
				}	
				
				if (exists.equals("0")){
					L.debug("JalsaVan", "user not exist - show username intent");
					// The username screen gets the typed email and password plus empty strings for
					// every Facebook-related extra, and type USER_EMAIL.
					Intent intent = new Intent(getApplicationContext(), SS2UsernameActivity.class);
					intent.putExtra("email", email_typed);
					intent.putExtra("password", password_typed);
					intent.putExtra("username", "");
					intent.putExtra("gender", "");
					intent.putExtra("fbid", "");
					intent.putExtra("fbname", "");
					intent.putExtra("type", Tools.USER_EMAIL);
					intent.putExtra("fullname", "");
					intent.putExtra("timezone", "");
					intent.putExtra("local", "");
					intent.putExtra("ageRangeMin", "");
					intent.putExtra("ageRangeMax", "");  
					intent.putExtra("fBuserAccessToken", "");
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
					finish();
				}			

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Builds the dialog without showing it, so callers call show() themselves; its yes button
	 * plays the click sound and dismisses it.
	 */
	private CustomAlertDialog showDialogBox(String title, String msg) {
		final CustomAlertDialog alert = new CustomAlertDialog(MainActivity.this);
		alert.setText(msg);
		
		alert.setYes(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {

				Sounds.buttonClick();	
				alert.dismiss();	
				
			}
		});		
		
		return alert;				
	}	
	
	/**
	 * Hashes each signing certificate of the package with MessageDigest "SHA", Base64-encodes the
	 * digest, then logs it and shows it in its own dialog; lookup and algorithm errors are
	 * silently ignored.
	 */
	private void createFacebookKey(){		
			
			try {
				PackageInfo info = getPackageManager().getPackageInfo("com.jalsavan",
						PackageManager.GET_SIGNATURES);
				for (Signature signature : info.signatures) {
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
					L.debug("JalsaVan", keyHash);
						
					CustomAlertDialog alert = showDialogBox("Key Hash Facebook", keyHash);	
					alert.show();	
				}
			} catch (PackageManager.NameNotFoundException e1) {
			} catch (NoSuchAlgorithmException e) {
			}		
	}	
	
}
