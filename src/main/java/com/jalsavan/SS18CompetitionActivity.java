/*
 * Shows a tournament screen whose texts, register section and links all come from a server reply.
 * onCreate sets up the layout, top bar and analytics and fires a screen-info request (task 1).
 * onTaskCompleted then fills the text views, chooses between the register section and a terms
 * line, and wires buttons that swap the main layout for a WebView detail panel. A non-empty pin
 * fires task 2, whose valid reply triggers a fresh screen-info request, so the whole setup runs
 * again. The top bar's back handler switches between defaultBackButton and alternativeBackButton
 * as the panel opens and closes.
 */
package com.jalsavan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 
 * SS18 Competition screen.
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class SS18CompetitionActivity extends ActivityJalsaVan implements AdapterView.OnItemClickListener,
		AsyncApiCallOnTaskCompleted {

	// Google analytics
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * False between onCreate, onStart or onResume and the next onPause or onStop, true after
	 * either of those.
	 */
	private boolean aSyncKilled = false;

	// Screen info.
	private int ASyncTournamentScreenInfo = 1;
	/**
	 * Together with the screen-info id above, these let onTaskCompleted tell which request a reply
	 * belongs to, since every reply arrives through the same callback.
	 */
	private int ASyncTournamentSendPin = 2;

	// Current view (changes between normal and details).
	private int view = 0;

	@Override
	protected void onStart() {
		super.onStart();
		// Start Google analytics.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		aSyncKilled = false;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Applies the locale stored in LocalStorage to this activity's resources before any layout
		// is inflated.
		super.attachBaseContext(MyContextWrapper.wrap(newBase, new Locale(LocalStorage.getLocale())));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stop google analytics.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Take care of calling onBackPressed() for pre-Eclair platforms
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Hardware back is ignored; leaving happens only through the top-bar handlers
	 * defaultBackButton and alternativeBackButton.
	 */
	@Override
	public void onBackPressed() {
		// This will be called either automatically for you on 2.0
		// or later, or by the code above on earlier versions of the
		// platform.
		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aSyncKilled = false;
		setContentView(R.layout.ss18_competition);

		// The defaultBackButton handed to the top layout just below is a field initialised when
		// the activity is constructed, so it already exists at this point.
		doAfterSetContentView(R.drawable.ss99_background_black);

		// Fix top layout.
	 	Tools.fixTopLayout(findViewById(R.id.topLayout), defaultBackButton, null, this.getClass().getSimpleName());

		// Google analytics.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// The screen has no server content until the screen-info request fired next answers; all
		// texts and buttons are filled in onTaskCompleted.
		mFirebaseAnalytics.setCurrentScreen(this, "SS18", null);

		// Increment screen load.
		new AsyncApiCall(ASyncTournamentScreenInfo, this, true).execute(WebApi.getTournamentScreenInfo());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onTaskCompleted(int taskId, String result) {

		// A null result from validateJSON leaves the screen unchanged; for either task id, a valid
		// reply ends by making the main layout visible.
		JSONObject json = WebInterface.validateJSON(getApplicationContext(), result);
		if (json != null) {
			final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.view1);
			if (taskId == ASyncTournamentScreenInfo) {
				// Every key has a default, so a missing showRegister counts as 0 and missing texts
				// or links become empty strings.
				final int showRegister = json.optInt("showRegister", 0);
				final String tournament = json.optString("textTournament", "");
				final String register = json.optString("textRegister", "");
				final String status = json.optString("textStatus", "");
				final String terms = json.optString("textTerms", "");
				final String linkMore = json.optString("linkMore", "");
				final String linkStats = json.optString("linkStats", "");
				final String linkTerms = json.optString("linkTerms", "");

				// Textviews.
				final TextView description1 = (TextView) findViewById(R.id.description1);
				final TextView description2 = (TextView) findViewById(R.id.description2);
				final TextView description3 = (TextView) findViewById(R.id.description3);
				final TextView description4 = (TextView) findViewById(R.id.description4);
				final TextView description5 = (TextView) findViewById(R.id.description5);

				// Register layout.
				final RelativeLayout registerLayout = (RelativeLayout) findViewById(R.id.layout_3);

				// Only a value of exactly 1 shows the register section and hides description5; any
				// other value, including the default 0, does the reverse.
				if (showRegister == 1) {

					registerLayout.setVisibility(View.VISIBLE);
					description5.setVisibility(TextView.GONE);
					
				} else {
					description5.setVisibility(TextView.VISIBLE);
					registerLayout.setVisibility(View.GONE);
				}

				// Extract characters.
				String formattedTournament = tournament.replace("\\bullet", "\u2022");
				// The server sends literal backslash sequences, so "\bullet Prize\nRules" becomes
				// "• Prize", a line break, then "Rules".
				formattedTournament = formattedTournament.replace("\\n", "\n");

				// Every "a>" becomes "u>", so "<a>Terms</a>" turns into "<u>Terms</u>", which
				// Html.fromHtml renders as underlined text rather than a link; taps on
				// description3 and description5 below open linkTerms instead.
				String formattedTerms = terms.replace("a>", "u>");
			
				// Set it all.
				description1.setText(formattedTournament);
				description2.setText(register);
				
				// description3 and description5 carry the same formatted terms, and both open
				// linkTerms when tapped.
				description3.setText(Html.fromHtml(formattedTerms));
				
				description4.setText(status);
				description5.setText(Html.fromHtml(formattedTerms));
				
				// Image buttons.
				final ImageView moreButton = (ImageView) findViewById(R.id.ss18_button_more);
				final ImageView rankButton = (ImageView) findViewById(R.id.ss18_button_rank);
				
				// Link buttons.
				final View.OnClickListener moreClickListener;
				
				final ImageView pinSubmit = (ImageView) findViewById(R.id.pinSubmit);
				final LinearLayout detailLayout = (LinearLayout) findViewById(R.id.view2);
				final WebView detailWeb = (WebView) findViewById(R.id.view2_web);
				
				// Scrollview.
				final ScrollView sv = (ScrollView) findViewById(R.id.ScrollView);
				
				// Webview settings.
				detailWeb.setWebViewClient(new WebViewClient());
				// Overview mode with a wide viewport fits the page width to the panel; JavaScript
				// is switched on for the linked pages, which is the lint warning the class-level
				// SuppressLint silences.
				detailWeb.getSettings().setLoadWithOverviewMode(true);
				detailWeb.getSettings().setUseWideViewPort(true);
				detailWeb.getSettings().setJavaScriptEnabled(true);
				
				
				final View topLayout = findViewById(R.id.topLayout);

				// Each of the four detail listeners repeats the same steps with a different URL.
				// It scrolls to the top, hides the main layout, shows the panel and WebView, and
				// loads the link. It then gives the top bar alternativeBackButton so back closes
				// the panel instead of leaving, and sets view to 1.
				moreButton.setOnClickListener(moreClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Sounds.buttonClick();
						// Resetting to the top keeps the panel from opening at the scroll position
						// left over from the main layout.
						sv.scrollTo(0, 0);
						mainLayout.setVisibility(View.GONE);
						detailLayout.setVisibility(View.VISIBLE);
						detailWeb.loadUrl(linkMore);
						detailWeb.setVisibility(View.VISIBLE);
	 					Tools.fixTopLayout(topLayout, alternativeBackButton, null, "SS18CompetitionActivity");
						view = 1;
					}

				});

				rankButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Sounds.buttonClick();
						sv.scrollTo(0, 0);
						mainLayout.setVisibility(View.GONE);
						detailLayout.setVisibility(View.VISIBLE);
						detailWeb.loadUrl(linkStats);
						detailWeb.setVisibility(View.VISIBLE);
	 					Tools.fixTopLayout(topLayout, alternativeBackButton, null, "SS18CompetitionActivity");
						view = 1;
					}
				});

				description3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Sounds.buttonClick();
						sv.scrollTo(0, 0);
						mainLayout.setVisibility(View.GONE);
						detailLayout.setVisibility(View.VISIBLE);
						detailWeb.loadUrl(linkTerms);
						detailWeb.setVisibility(View.VISIBLE);
	 					Tools.fixTopLayout(topLayout, alternativeBackButton, null, "SS18CompetitionActivity");
						view = 1;
					}
				});

				description5.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Sounds.buttonClick();
						sv.scrollTo(0, 0);
						mainLayout.setVisibility(View.GONE);
						detailLayout.setVisibility(View.VISIBLE);
						detailWeb.loadUrl(linkTerms);
						detailWeb.setVisibility(View.VISIBLE);
	 					Tools.fixTopLayout(topLayout, alternativeBackButton, null, "SS18CompetitionActivity");
						view = 1;
					}
				});


				// Send pin code for registering.
				final EditText pin = (EditText) findViewById(R.id.pin);

				pinSubmit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Sounds.buttonClick();
						Tools.hideKeyboard(SS18CompetitionActivity.this);
						final String textinput = pin.getText().toString();

						// An empty pin sends nothing; in that state the button is normally
						// unclickable anyway, through the watcher below.
						if (textinput.length() > 0) {
							new AsyncApiCall(ASyncTournamentSendPin, SS18CompetitionActivity.this, true)
									.execute(WebApi.sendPinForTournament(textinput));
							
						}
					}
				});

				// Disable the pin button.
				pinSubmit.setClickable(false);
				// The button starts unclickable with the pushed image; the watcher below is what
				// enables it once the field has text.
				pinSubmit.setImageResource(R.drawable.ss99_button_go_middle_pushed);

				// Listener for activating the pin.
				pin.addTextChangedListener(new TextWatcher() {
					@SuppressWarnings("deprecation")
					public void afterTextChanged(Editable s) {

						final String textinput = pin.getText().toString();

						// Enabling depends on length alone: one character makes the button
						// clickable with its normal image, and clearing the field greys it out
						// again.
						if (textinput.length() > 0) {
							pinSubmit.setImageResource(R.drawable.ss99_button_go_middle_state);
							pinSubmit.setClickable(true);
						} else {
							pinSubmit.setImageResource(R.drawable.ss99_button_go_middle_pushed);
							pinSubmit.setClickable(false);
						}
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});

			} else if (taskId == ASyncTournamentSendPin) {
				// Refresh the screen info after submitting a pin.
				new AsyncApiCall(ASyncTournamentScreenInfo, SS18CompetitionActivity.this, true)
						.execute(WebApi.getTournamentScreenInfo());
			}

			// Placed after both branches, so the main layout is shown after the first screen-info
			// reply and again after a pin reply.
			mainLayout.setVisibility(View.VISIBLE);

		}
	}

	@Override
	public void onTaskCompleted(int taskId, Bundle fromBundle, String result) {

	}

	// Default back button.
	final View.OnClickListener defaultBackButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Sounds.buttonClick();

			// Goes to ss10 with actionGoBack; while the main layout is shown this is the only way
			// out, since onBackPressed does nothing.
			ActivityLoader.load(SS18CompetitionActivity.this, ActivityLoader.ss10, ActivityLoader.actionGoBack);
			return;
		}
	};

	// Alternative back button, used while the detail view is shown.
	final View.OnClickListener alternativeBackButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Sounds.buttonClick();
			final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.view1);
			final LinearLayout detailLayout = (LinearLayout) findViewById(R.id.view2);
			
			// Webview.
			final WebView detailWeb = (WebView) findViewById(R.id.view2_web);
	
			// Scrollview.
			final ScrollView sv = (ScrollView) findViewById(R.id.ScrollView);
			sv.scrollTo(0, 0);
		
			detailLayout.setVisibility(View.GONE);
			// Clear the webview contents.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// clearView is used only below API 18; newer versions load about:blank instead, so
				// the next link opened does not first show the old page.
				detailWeb.clearView();
			} else {
				detailWeb.loadUrl("about:blank");
			}
			// Hide the webview object for real.
			detailWeb.setVisibility(View.GONE);
			// Show the main layout again.
			mainLayout.setVisibility(View.VISIBLE);

			// Restores defaultBackButton so the next back tap leaves the screen rather than
			// closing a panel; view returns to 0.
			Tools.fixTopLayout(findViewById(R.id.topLayout), defaultBackButton, null, "SS18CompetionActivity");
			// View mode.
			view = 0;
		}
	};
}
