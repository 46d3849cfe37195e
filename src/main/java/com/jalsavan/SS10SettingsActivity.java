/*
 * Builds the settings screen and handles all of its actions: sound and notification toggles,
 * language choice, blocking a user, sending feedback, logout, support chat and in-app document
 * pages. onCreate wires every view listener. Network actions run through AsyncApiCall with an
 * action code, and their JSON results come back to onTaskCompleted, which branches on that code.
 * The view field records whether the main panel (0) or a document panel (1) is showing, so the
 * back button knows what to do. The language change stores its choice in lang and langForSpinner
 * before the request, then applies them when the backend confirms. The activity then restarts so
 * attachBaseContext picks up the new locale.
 */
package com.jalsavan;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatCallbackStatus;
import com.freshchat.consumer.sdk.UnreadCountCallback;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;
import com.jalsavan.util.CustomAlertDialog;
import com.jalsavan.util.TransparentTouchListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/*
 * SS10 Settings Activity
 */
public class SS10SettingsActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {

	private FirebaseAnalytics mFirebaseAnalytics;

	private final Integer CHANGE_PASSWORD_LOADER = 1;
	/**
	 * Action codes passed to AsyncApiCall and echoed back to onTaskCompleted, which uses them to
	 * decide how to treat each response.
	 */
	private final int ASyncSetNewPassword = 0;
	private final int ASyncBlockUser = 1;
	private final int ASyncSendMessage = 2;
	private final int ASyncGetFaq = 3;
	private final int ASyncChangeLanguage = 4;
	private final int LOAD_MYGROUPS = 5;
	private String mNewPassword = null;
	/**
	 * 0 while the main settings panel is shown, 1 while a document page is open in the web view;
	 * onBackPressed and alternativeBackButton reset it to 0.
	 */
	private int view;
	private int check;
	/**
	 * Last unread support message count reported by the chat library, written by both unread-count
	 * callbacks.
	 */
	private int unreadSupportResponses = 0;
	
	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.ss10_settings);
		// Runs after the layout is inflated, because topLayout and the other views looked up below
		// only exist once setContentView has run.
		doAfterSetContentView();


		View topLayout = findViewById(R.id.topLayout);
		// Starts with the default back button and the profile button; document pages later swap in
		// alternativeBackButton.
		Tools.fixTopLayout(topLayout, defaultBackButton, profileButton, this.getClass().getSimpleName());
		Tools.fixSocialLayout(findViewById(R.id.socialLayout), this);


		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this, "SS10", null);

		
		//Frame default view
		view = 0;
		
		Typeface font = Fonts.returnFont(getApplicationContext(), "fonts/roboto_medium.ttf");


		// The tournament section is hidden by default and is shown only when the stored tournament
		// mode is positive.
		if (LocalStorage.getTournamentMode() > 0 ) {

			((RelativeLayout)findViewById(R.id.ss10_tournament)).setVisibility(View.VISIBLE);

		}
		
		final EditText username_blocktext = (EditText) findViewById(R.id.usernameBlock);
		
		final LinearLayout ll_v1 = (LinearLayout) findViewById(R.id.view1);
		final LinearLayout ll_v2 = (LinearLayout) findViewById(R.id.view2);
		final RelativeLayout rl_v3 = (RelativeLayout) findViewById(R.id.view3);
		final WebView wb_v2 = (WebView) findViewById(R.id.view2_web);
		
		final ScrollView scrollview = (ScrollView) findViewById(R.id.ScrollView);
		
		username_blocktext.setTypeface(font);
		
		ImageView manageGroupsButton = (ImageView) findViewById(R.id.manageGroups);
		manageGroupsButton.setOnTouchListener(new TransparentTouchListener());
		manageGroupsButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				ActivityLoader.load(SS10SettingsActivity.this, ActivityLoader.ss19);
			}
		});

		ImageView manageProfileButton = (ImageView) findViewById(R.id.manageProfile);
		manageProfileButton.setOnTouchListener(new TransparentTouchListener());
		manageProfileButton.setOnClickListener(profileButton);

		// For the "usa", "deu" and "ru" backends, the group and center buttons are removed and the
		// profile button is centered horizontally in their place.
		if (LocalStorage.getLanguageForBackend().equals("usa") || LocalStorage.getLanguageForBackend().equals("deu") || LocalStorage.getLanguageForBackend().equals("ru")) {
			manageGroupsButton.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.manageCenter)).setVisibility(View.GONE);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) manageProfileButton.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);

			manageProfileButton.setLayoutParams(params);
		}


		ImageView whatsupView = (ImageView) findViewById(R.id.whatsup);

		whatsupView.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				ActivityLoader.load(SS10SettingsActivity.this, ActivityLoader.ss18);
			}
		});


		ImageView iabViewButton = (ImageView) findViewById(R.id.iabView);
		iabViewButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				Tools.startIABActivity(SS10SettingsActivity.this, "ss10");
			}
		});


		TextView ownQuestionButton = (TextView) findViewById(R.id.ownQuestion);
		ownQuestionButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				Tools.startOwnQuestionActivity(SS10SettingsActivity.this);
			}
		});
		
		((TextView)findViewById(R.id.termsPersonal)).setOnClickListener(new TextView.OnClickListener() {
			@Override
            public void onClick(View v) {
				Sounds.buttonClick();
				// Each document link follows the same steps: scroll to the top, swap the main
				// panel for the web panel, load the page URL from a string resource, and install
				// the alternative back button. It then sets view to 1 so back returns to the
				// settings panel instead of leaving the activity.
				scrollview.scrollTo(0, 0);
				ll_v1.setVisibility(View.GONE);
				ll_v2.setVisibility(View.VISIBLE);
				wb_v2.loadUrl(getString(R.string.terms_intro));
				wb_v2.setVisibility(View.VISIBLE);
				Tools.fixTopLayout(topLayout, alternativeBackButton, null, "SS10SettingsActivity");
				view = 1;
            }
		});
		
		((TextView)findViewById(R.id.terms)).setOnClickListener(new TextView.OnClickListener() {
			@Override
            public void onClick(View v) {
				Sounds.buttonClick();
				scrollview.scrollTo(0, 0);
				ll_v1.setVisibility(View.GONE);
				ll_v2.setVisibility(View.VISIBLE);
				wb_v2.loadUrl(getString(R.string.terms_main));
				wb_v2.setVisibility(View.VISIBLE);
				Tools.fixTopLayout(topLayout, alternativeBackButton, null, "SS10SettingsActivity");
				view = 1;
            }
		});

		
		
		TextView rules = (TextView) findViewById(R.id.rules);
		rules.setOnClickListener(new Button.OnClickListener() {
			@Override
            public void onClick(View v) {
				Sounds.buttonClick();
				scrollview.scrollTo(0, 0);
				ll_v1.setVisibility(View.GONE);
				ll_v2.setVisibility(View.VISIBLE);
				wb_v2.loadUrl(getString(R.string.faq));
				wb_v2.setVisibility(View.VISIBLE);
				Tools.fixTopLayout(topLayout, alternativeBackButton, null, "SS10SettingsActivity");
				view = 1;
            }
		});
		// The rules link keeps its listener but starts hidden, so it can only be used if something
		// makes it visible.
		rules.setVisibility(View.GONE);
		
		final EditText emailText = (EditText) findViewById(R.id.emailText);
		final TextView contact = (TextView) findViewById(R.id.contact);

		contact.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				((ImageView) findViewById(R.id.helpshiftNotification)).setVisibility(View.INVISIBLE);
				Freshchat.showFAQs(getApplicationContext());
			}
		});


		final ImageView helpshiftIcon = (ImageView) findViewById(R.id.helpshiftNotification);
		helpshiftIcon.setVisibility(View.INVISIBLE);

		if (unreadSupportResponses > 0) {
			try {
				int notificationImage = getNotification(unreadSupportResponses);
				if (notificationImage > 0) {
					Picasso.get().load(notificationImage).fit().centerInside().into(helpshiftIcon);
					helpshiftIcon.setVisibility(View.VISIBLE);
				}
			} catch (IllegalArgumentException exception) {
				// icon could not be loaded, it stays hidden
			}
		} else {
			// Asks the chat library for the unread count asynchronously. The callback stores the
			// count and shows the matching numbered badge image. Counts outside 1..10 give
			// resource 0, so the badge stays invisible.
			Freshchat.getInstance(getApplicationContext()).getUnreadCountAsync(new UnreadCountCallback() {
				@Override
				public void onResult(FreshchatCallbackStatus freshchatCallbackStatus, int messageCount) {
					unreadSupportResponses = messageCount;
					try {
						int notificationImage = getNotification(messageCount);
						if (notificationImage > 0) {
							Picasso.get().load(notificationImage).fit().centerInside().into(helpshiftIcon);
							helpshiftIcon.setVisibility(View.VISIBLE);
						}
					} catch (IllegalArgumentException exception) {
						// icon could not be loaded, it stays hidden
					}
				}
			});
		}
		
		
		final ImageView sendEmail = (ImageView) findViewById(R.id.emailOk);
		
		sendEmail.setOnClickListener(new TextView.OnClickListener() {
			@Override
            public void onClick(View v) {

				Tools.hideKeyboard(SS10SettingsActivity.this);
				Sounds.buttonClick();

				try {
					// The feedback text is URL-encoded as UTF-8 before WebApi builds the request
					// from it. If encoding fails, an error toast is shown and nothing is sent.
					String emailtext = URLEncoder.encode(emailText.getText().toString(), "UTF-8");

					new AsyncApiCall(ASyncSendMessage, SS10SettingsActivity.this, true).execute(new String[]{
							WebApi.sendFeedbackMessage(emailtext)});
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
					String error_msg = getResources().getString(R.string.ss10_email_error);
					Tools.toast(getApplicationContext(), error_msg);
				}
            }
		});


		TextView emailInsteadMessage = (TextView) findViewById(R.id.emailSendOther);
		emailInsteadMessage.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				// Passing check as true opens the mail chooser with only the recipient filled in,
				// with no subject or body.
				createEmailIntent("", true);
			}
		});

		
		// The send button starts disabled, with its pushed image, and the watcher below enables it
		// only while the feedback field holds at least one character.
		sendEmail.setClickable(false);
		sendEmail.setImageResource(R.drawable.ss99_button_go_big_pushed);
		emailText.addTextChangedListener(new TextWatcher(){

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count,
		            int after) {
		          }

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before,
		            int count) {
		    }

		    @Override
		    public void afterTextChanged(Editable s) {
		        if(emailText.getText().toString().length()>0) {
		        	sendEmail.setImageResource(R.drawable.ss99_button_go_big_state);
		        	sendEmail.setClickable(true);
		        } else {
		        	sendEmail.setImageResource(R.drawable.ss99_button_go_big_pushed);
		        	sendEmail.setClickable(false);
		        }
		    }
		});	
		
		LocalStorage.getType().equals("fb");
		
		ImageView sound_button = (ImageView) findViewById(R.id.sound_button);
		if (LocalStorage.getEnabledSound() == false)
		{
			sound_button.setImageResource(R.drawable.ss10_button_sounds_off_state);
		}
		else
		{
			sound_button.setImageResource(R.drawable.ss10_button_sounds_on_state);
		}
		
		ImageView notifications_button = (ImageView) findViewById(R.id.notifications_button);
		if (LocalStorage.getEnabledNotifications() == false)
		{
			notifications_button.setImageResource(R.drawable.ss10_button_notifications_off_state);
		}
		else
		{
			notifications_button.setImageResource(R.drawable.ss10_button_notifications_on_state);
		}
		
		sound_button.setOnClickListener(new ImageView.OnClickListener() {
			@Override
            public void onClick(View v) {
				
				// Flips the stored sound setting and updates the icon and toast to match. The
				// click sound is played only in the branch that turns sound on, after the setting
				// is saved.
				if (LocalStorage.getEnabledSound() == false)
				{
					LocalStorage.setEnabledSound(true);
					Sounds.buttonClick();
					ImageView sound_button = (ImageView) findViewById(R.id.sound_button);
					sound_button.setImageResource(R.drawable.ss10_button_sounds_on_state);
					String error_msg = getResources().getString(R.string.ss10_sound_on);
					Tools.toast(getApplicationContext(), error_msg);
				}
				else
				{
					LocalStorage.setEnabledSound(false);
					ImageView sound_button = (ImageView) findViewById(R.id.sound_button);
					sound_button.setImageResource(R.drawable.ss10_button_sounds_off_state);
					String error_msg = getResources().getString(R.string.ss10_sound_off);
					Tools.toast(getApplicationContext(), error_msg);
				}
			}
		});
		
		notifications_button.setOnClickListener(new ImageView.OnClickListener() {
			@Override
            public void onClick(View v) {
				
				// Same toggle pattern as sound, applied to the stored notification setting.
				if (LocalStorage.getEnabledNotifications() == false)
				{
					LocalStorage.setEnabledNotifications(true);
					Sounds.buttonClick();
					ImageView not_button = (ImageView) findViewById(R.id.notifications_button);
					not_button.setImageResource(R.drawable.ss10_button_notifications_on_state);
					String error_msg = getResources().getString(R.string.ss10_notifications_on);
					Tools.toast(getApplicationContext(), error_msg);
				}
				else
				{
					LocalStorage.setEnabledNotifications(false);
					ImageView not_button = (ImageView) findViewById(R.id.notifications_button);
					not_button.setImageResource(R.drawable.ss10_button_notifications_off_state);
					String error_msg = getResources().getString(R.string.ss10_notifications_off);
					Tools.toast(getApplicationContext(), error_msg);
				}

			}
		});
		


		// The order of these flag drawables fixes the spinner positions 0 to 3 used by the
		// setSelection chain below.
		final Integer[] languagesFlag = {R.drawable.language_uk, R.drawable.language_ru, R.drawable.language_de, R.drawable.language_el};
		
		SimpleImageArrayAdapter adapter = new SimpleImageArrayAdapter(getApplicationContext(), languagesFlag);
		
		final Spinner s_languages = (Spinner) findViewById(R.id.language);
		final ImageView changeLanguageBtn = (ImageView) findViewById(R.id.changeLanguageBtn);
		
		s_languages.setAdapter(adapter);
		// Restores the spinner to the stored language by matching its drawable id. The false
		// argument selects without animation, and an unknown id leaves the spinner's default
		// selection in place.
		if(LocalStorage.getLanguageForSpinner() == R.drawable.language_uk)
			s_languages.setSelection(0, false);
		else if(LocalStorage.getLanguageForSpinner() == R.drawable.language_ru)
			s_languages.setSelection(1, false);
		else if(LocalStorage.getLanguageForSpinner() == R.drawable.language_de)
			s_languages.setSelection(2, false);
		else if(LocalStorage.getLanguageForSpinner() == R.drawable.language_el)
			s_languages.setSelection(3, false);
		
		s_languages.setOnItemSelectedListener(new OnItemSelectedListener()	{
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,  
					int position, long id) {

				// Any spinner selection enables the change button and shows its active image.
				changeLanguageBtn.setClickable(true);
				changeLanguageBtn.setEnabled(true);
				changeLanguageBtn.setImageResource(R.drawable.ss99_button_go_middle_state);

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		
		// The change button stays disabled until the spinner reports a selection.
		changeLanguageBtn.setClickable(false);
		changeLanguageBtn.setEnabled(false);

		changeLanguageBtn.setOnClickListener(new ImageView.OnClickListener() {
			@Override
            public void onClick(View v) {

				Sounds.buttonClick();
				// Disables the button at once so a second tap cannot start another change request
				// while this one is running.
				changeLanguageBtn.setClickable(false);
				changeLanguageBtn.setEnabled(false);
				changeLanguageBtn.setImageResource(R.drawable.ss99_button_go_middle_pushed);

				// The adapter items are Integer drawable ids, so toString followed by parseInt
				// recovers the id of the selected flag.
				Integer language = Integer.parseInt(s_languages.getSelectedItem().toString());
				langForSpinner = language;
				String inputLanguage = "";
				// lang and langForSpinner are fields because onTaskCompleted reads them later,
				// when the backend reply arrives. Each flag maps to a backend code and a locale,
				// for example language_de to "deu" and "de". Any unknown id falls back to "usa"
				// and "en".
				lang = ""; // saved as locale in onTaskCompleted() once the backend confirms the change

				if (language == R.drawable.language_el) {
					inputLanguage = "gre";
					lang = "el";
				} else if (language == R.drawable.language_uk) {
					inputLanguage = "usa";
					lang = "en";
				} else if (language == R.drawable.language_de) {
					inputLanguage = "deu";
					lang = "de";
				} else if (language == R.drawable.language_ru) {
					inputLanguage = "ru";
					lang = "ru";
				} else {
					inputLanguage = "usa";
					lang = "en";
				}

				new AsyncApiCall(ASyncChangeLanguage, SS10SettingsActivity.this, true).execute(new String[]{
						WebApi.changeLanguage(inputLanguage)});


            }
		});


		//block user
		ImageView blockButton = (ImageView) findViewById(R.id.block);
		blockButton.setOnClickListener(new Button.OnClickListener() {
			@Override
            public void onClick(View v) {

				Tools.hideKeyboard(SS10SettingsActivity.this);
				Sounds.buttonClick();

				EditText mEdit = (EditText)findViewById(R.id.usernameBlock);
				String usernameToBlock = mEdit.getText().toString();

				// An empty username does nothing. Otherwise a confirmation dialog is shown before
				// any request is sent.
				if (usernameToBlock != null && usernameToBlock.length() != 0)
				{
					blockUserDialogBox(usernameToBlock, mEdit);


					
				}
            }
		});
		
		
		// Like the send button, the block button is clickable only while the username field has
		// text. The watcher swaps between the active and pushed images.
		blockButton.setClickable(false);
		
		username_blocktext.addTextChangedListener(new TextWatcher() {

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		    }

		    @Override
		    public void afterTextChanged(Editable s) {
		        if(username_blocktext.getText().toString().length()>0) {
		        	blockButton.setImageResource(R.drawable.ss6_button_cancel_state);
		        	blockButton.setClickable(true);
		        } else {
		        	blockButton.setImageResource(R.drawable.ss6_button_cancel_pushed);
		        	blockButton.setClickable(false);
		        }
		    }
		});
		
		
		TextWatcher userNameTextWatcher = new TextWatcher() {
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		        
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		    }

		    @Override
		    public void afterTextChanged(Editable s) {

		    }
		};
	
		
		
		TextView logout = (TextView) findViewById(R.id.logout);
		logout.setOnClickListener(new Button.OnClickListener() {
			@Override
            public void onClick(View v) {
				Sounds.buttonClick();
				logoutDialogBox();
            }
		});
	
		}
	
			
	    
    /**
     * Maps an unread count to a numbered badge drawable from R.array.notification, using index
     * count minus one. For example, 3 messages gives index 2. A count of 0, a negative count or a
     * count above 10 returns 0, which callers treat as "no badge". The TypedArray is recycled
     * right after the lookup, as the platform requires.
     */
    private int getNotification(int messageCount) {
	    int fileIndex = messageCount - 1;
	    if (fileIndex >= 0 && fileIndex <= 9) {
		    TypedArray typedArray = getResources().obtainTypedArray(R.array.notification);
		    int resourceId = typedArray.getResourceId(fileIndex, 0);
		    typedArray.recycle();
		    return resourceId;
	    }
	    return 0;
	    }

	    
		/**
		 * check true sends only the recipient address; check false also fills the subject from
		 * resources and message as the body. The message/rfc822 type offers email apps in the
		 * chooser, and if no app can handle it a toast is shown.
		 */
		private void createEmailIntent(String message, boolean check) {
		
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			
			intent.setType("message/rfc822");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.ss10_email)});
			if (!check) {
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.ss10_email_subject));
			intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			}
		
			try {
				startActivity(Intent.createChooser(intent, getResources().getString(R.string.ss10_email_intent)));
			} catch (ActivityNotFoundException ex) {
				Tools.toast(getApplicationContext(), getResources().getString(R.string.ss10_email_no_app));
			}
		}
		
		private void showAccountActivityAndLogout() {
	    	// Clears the stored login first, then opens the account screen and finishes this
	    	// activity so back does not return to settings.
	    	Tools.logout(getApplicationContext());
	    	
	    	startActivity(new Intent(getApplicationContext(), SS0AccountActivity.class));
	    	finish();
	    }
	    
	    private void blockUserDialogBox(final String username, final EditText mEdit) {

	    	// Puts the username in place of the %username placeholder in the confirmation text.
	    	// The dialog cannot be cancelled, so the user must choose yes or no.
	    	String report = getResources().getString(R.string.ss10_block_user).replace("%username", username);

	    	final CustomAlertDialog alert = new CustomAlertDialog(this);
	    	alert.setText(report);
	    	alert.setCancelable(false);
	    	alert.setYes(new OnClickListener() {
	    		@Override
		    	public void onClick(View v) {

					Sounds.buttonClick();
		    		alert.dismiss();

			    	// On yes the block request is started. When it succeeds, onTaskCompleted
			    	// clears the username field.
			    	new AsyncApiCall(ASyncBlockUser, SS10SettingsActivity.this, true).execute(new String[]{
							WebApi.blockUserASync(username)});
			    }
			});
	    	alert.setNo(new OnClickListener() {
	    		@Override
		    	public void onClick(View v) {

					Sounds.buttonClick();
		    		alert.dismiss();
			    }
			});
	    	alert.show();
	    }
	    

	    
	    private void logoutDialogBox() {

	    	String logout = getResources().getString(R.string.ss10_logout_confirmation);

	    	final CustomAlertDialog alert = new CustomAlertDialog(this);
	    	alert.setText(logout);
	    	alert.setCancelable(false);
	    	alert.setYes(new OnClickListener() {
	    		@Override
		    	public void onClick(View v) {

					Sounds.buttonClick();
		    		alert.dismiss();

			    	showAccountActivityAndLogout();
			    }
			});
	    	alert.setNo(new OnClickListener() {
	    		@Override
		    	public void onClick(View v) {

					Sounds.buttonClick();
		    		alert.dismiss();
			    }
			});
	    	alert.show();
	    }
	    
	    private void openFaq(String message, String url) {
	    }
	   
		
		//It handles the backbutton for API versions 1.6 and lower
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// On platform versions below Eclair, a first (non-repeated) back key press is routed
			// to onBackPressed. Every key event is then still passed to the superclass.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
				
				
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		          	onBackPressed();
		       	}
			}
			
			return super.onKeyDown(keyCode, event);
		}
		
		@Override
		protected void onSaveInstanceState(Bundle savedInstanceState) {
			
			super.onSaveInstanceState(savedInstanceState);
		}
		
		
		
		//It handles the backbutton
		@Override
		public void onBackPressed() {
			
		    // On the main panel, back leaves for the games activity. On a document panel, it hides
		    // the document views, shows the main panel again, restores the default back button and
		    // resets view to 0.
		    if (view == 0) {

				Tools.goBackGamesActivity(this);

		    } else {
		    	LinearLayout ll_v1 = (LinearLayout) findViewById(R.id.view1);
				LinearLayout ll_v2 = (LinearLayout) findViewById(R.id.view2);
				RelativeLayout rl_v3 = (RelativeLayout) findViewById(R.id.view3);
				TextView tv_v2 = (TextView) findViewById(R.id.view2_text);
				
				ll_v2.setVisibility(View.GONE);
				rl_v3.setVisibility(View.GONE);
				tv_v2.setText("");
				
				ll_v1.setVisibility(View.VISIBLE);
				View topLayout = findViewById(R.id.topLayout);
				Tools.fixTopLayout(topLayout, defaultBackButton, null, this.getClass().getSimpleName());
				
				view = 0;
		    }
		    	    
		}
		
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		// Detaches drawables from the root view tree after the activity is destroyed, then
		// requests a garbage collection.
		Tools.unbindDrawables(findViewById(R.id.ss10_root));
		System.gc();
	}
	
    
	@Override
	protected void onStart() {
	   super.onStart();

	   // Starts Google Analytics activity tracking, matched by reportActivityStop in onStop.
	   GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	 @Override
	  protected void onStop() {
	    super.onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    
	  }

	 /**
	  * Handles the chat library's unread-count-changed broadcast. It re-queries the count and
	  * updates the badge the same way onCreate does. It only receives while registered, between
	  * onResume and onPause.
	  */
	 BroadcastReceiver unreadCountChangeReceiver = new BroadcastReceiver() {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 Freshchat.getInstance(getApplicationContext()).getUnreadCountAsync(new UnreadCountCallback() {
				 @Override
				 public void onResult(FreshchatCallbackStatus freshchatCallbackStatus, int unReadMessageCount) {
					 ImageView helpshiftNotification = (ImageView) findViewById(R.id.helpshiftNotification);
					 unreadSupportResponses = unReadMessageCount;
					 try {
						 int notificationImage = getNotification(unReadMessageCount);
						 if (notificationImage > 0) {
							 Picasso.get().load(notificationImage).fit().centerInside().into(helpshiftNotification);
							 helpshiftNotification.setVisibility(View.VISIBLE);
						 }
					 } catch (IllegalArgumentException exception) {
						 // icon could not be loaded, it stays hidden
					 }
				 }
			 });
		 }
	 };

	 @Override
	 protected void onResume() {
		 super.onResume();
		 IntentFilter filter = new IntentFilter("com.freshchat.consumer.sdk.MessageCountChanged");
		 // Registers on the app-local broadcast manager, and onPause unregisters the same
		 // receiver, so updates arrive only while the activity is in the foreground.
		 getLocalBroadcastManager(getApplicationContext()).registerReceiver(unreadCountChangeReceiver, filter);
	 }

	 @Override
	 public void onPause() {
		 super.onPause();
		 getLocalBroadcastManager(getApplicationContext()).unregisterReceiver(unreadCountChangeReceiver);
	 }

	 public static LocalBroadcastManager getLocalBroadcastManager(Context context) {
		 // Always uses the application context, so the manager does not depend on the caller's
		 // context.
		 return LocalBroadcastManager.getInstance(context.getApplicationContext());
	 }


	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
	        final Intent intent) {
	
	    super.onActivityResult(requestCode, resultCode, intent);
	    
	    
	}

	@Override
    public void onTaskCompleted(int action, Bundle response, String errString) {

	}

	// Called when any AsyncApiCall started by this activity has finished
	@Override
    public void onTaskCompleted(int action, String webData) {


        // validateJSON returns the parsed object or null. A null result skips every branch, so a
        // failed request changes nothing on screen.
        JSONObject jsonObj = WebInterface.validateJSON(this, webData);


        if (jsonObj != null) {

            if (action == ASyncSetNewPassword) {

                // Stores the email login again with the SHA-1 hash of mNewPassword and marks the
                // user as logged in.
                LocalStorage.setEmailLogin(LocalStorage.getEmail(), WebApi.sha1Hash(mNewPassword), LocalStorage.getUsername(), LocalStorage.getGender());
                LocalStorage.setUserLogin(true);
            } else if (action == ASyncBlockUser) {

				EditText mEdit = (EditText) findViewById(R.id.usernameBlock);
				mEdit.setText("");

            } else if (action == ASyncSendMessage) {

            	EditText emailTxt  = (EditText) findViewById(R.id.emailText);
            	emailTxt.setText("");

            } else if (action == ASyncGetFaq) {

				int showPlayDialog = jsonObj.optInt("showMsgReviewBox", 0);
				// The review values are passed to openFaq only when the response sets
				// showMsgReviewBox to 1.
				if (showPlayDialog == 1) {
					String message = jsonObj.optString("msgReview");
					String url = jsonObj.optString("reviewLink");
					if (message != null && url != null) {
						openFaq(message, url);
					}
				}

			} else if (action == ASyncChangeLanguage) {

				int success = jsonObj.optInt("success", 0);
				// The choice made in the language button handler is saved only after the backend
				// reports success 1. Otherwise nothing is stored and the button stays disabled.
				if (success == 1) {

					LocalStorage.setLanguageForBackend(lang);
					LocalStorage.setLocale(lang);
					LocalStorage.setLanguageForSpinner(langForSpinner);
					App.refreshVersion(getApplicationContext());

					// delete old category icons
					File dir = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), "jalsavan_categories");

					// Deletes every file in the category icon folder under the public Pictures
					// directory, so icons for the old language are not reused. listFiles returns
					// null when the folder is missing, which the check below guards.
					File[] ChildFiles = dir.listFiles(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							return true; // Apply No filter for filename.
						}
					});

					if (ChildFiles != null) {
						if (ChildFiles.length > 0) {
							for (int j = 0; j < ChildFiles.length; j++) {

								ChildFiles[j].delete();
							}
						}
					}

					// update onesignal variables
					OneSignal.deleteTag("language");
					OneSignal.sendTag("language", LocalStorage.getLanguageForBackend());

					// Starts reloading the group list for the new language. Its response is
					// handled in the LOAD_MYGROUPS branch.
					new AsyncApiCall(LOAD_MYGROUPS, SS10SettingsActivity.this, false).execute (new String[] {
							WebApi.getMyGroups()});

		            // Starts a fresh copy of this activity and finishes the current one, so
		            // attachBaseContext runs again with the new locale.
		            Intent myIntent = new Intent(this, SS10SettingsActivity.class);
		            startActivity(myIntent);
					finish();

				}
				


			} else if (action == LOAD_MYGROUPS) {

				L.debug("active group " + jsonObj.toString());

				// save all groups to cache
				Cache.cacheGroups(jsonObj.optJSONArray("groups"));

				//set groups to category
				Categories.createCategories(jsonObj.optJSONArray("groups"), false, getApplicationContext());

				// actualize active group
				LocalStorage.setActiveGroup(jsonObj.optInt("groupIdActive", 0));
            }
        }
    }
	
	
	/**
	 * Drawable id of the flag chosen in the spinner. The language button stores it, and it is
	 * saved once the backend confirms the change.
	 */
	private Integer langForSpinner;
	/**
	 * Locale code such as "en" or "de", set together with langForSpinner and saved as both backend
	 * language and locale on success.
	 */
	private String lang;
	
	 final OnClickListener defaultBackButton = new OnClickListener() {
	        public void onClick(View v) {
				Sounds.buttonClick();
	        	// Goes back to the ss3 screen with the go-back action.
	        	ActivityLoader.load(SS10SettingsActivity.this, ActivityLoader.ss3,ActivityLoader.actionGoBack);
	        }//onClick
	    };

	final OnClickListener profileButton = new OnClickListener() {
		public void onClick(View v) {

			Sounds.buttonClick();


			// Opens the ss16 profile screen for the logged-in user. The game and tournament ids
			// are "0", and returnTo points back to ss10.
			Bundle b = new Bundle();
			b.putString("username", LocalStorage.getUsername());
			b.putString("gameId", "0");
			b.putString("tournamentId", "0");
			b.putString("returnTo", ActivityLoader.ss10);

			ActivityLoader.load(SS10SettingsActivity.this, ActivityLoader.ss16, b);
		}//onClick
	};

	final OnClickListener alternativeBackButton = new OnClickListener() {
	        public void onClick(View v) {

				Sounds.buttonClick();

		    	LinearLayout ll_v1 = (LinearLayout) findViewById(R.id.view1);
				LinearLayout ll_v2 = (LinearLayout) findViewById(R.id.view2);
				RelativeLayout rl_v3 = (RelativeLayout) findViewById(R.id.view3);
				TextView tv_v2 = (TextView) findViewById(R.id.view2_text);
				WebView wb_v2 = (WebView) findViewById(R.id.view2_web);
				ScrollView scrollview = (ScrollView) findViewById(R.id.ScrollView);
				
				// Undoes a document page: scrolls to the top, hides and clears the document views,
				// shows the main panel again, restores the default back button and sets view to 0.
				scrollview.scrollTo(0, 0);


				ll_v2.setVisibility(View.GONE);
				rl_v3.setVisibility(View.GONE);
				tv_v2.setText("");
				tv_v2.setVisibility(View.GONE);
				
				// clearView is deprecated from API 18, so from JELLY_BEAN_MR2 on the web view is
				// blanked by loading about:blank instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					wb_v2.clearView();
				} else {
					wb_v2.loadUrl("about:blank");
				}
				wb_v2.setVisibility(View.GONE);
				
				ll_v1.setVisibility(View.VISIBLE);
				Tools.fixTopLayout(findViewById(R.id.topLayout), defaultBackButton, null, "SS10SettingsActivity");
				
				view = 0;
	        }//onClick
	    };

	@Override
	protected void attachBaseContext(Context context) {
		// Wraps the base context with the stored locale before any resources are loaded. This is
		// why a language change restarts the activity.
		super.attachBaseContext(MyContextWrapper.wrap(context, new Locale(LocalStorage.getLocale())));

	}
}
