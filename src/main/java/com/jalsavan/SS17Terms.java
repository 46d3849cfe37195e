package com.jalsavan;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * 
 * SS17 Terms
 * 
 */
public class SS17Terms extends ActivityJalsaVan implements
		AdapterView.OnItemClickListener, AsyncApiCallOnTaskCompleted {

	// Google analytics
	private FirebaseAnalytics mFirebaseAnalytics;

	private boolean aSyncKilled = false;

	@Override
	protected void onStart() {
		super.onStart();
		// Start Google analytics.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		aSyncKilled = false;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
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
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back is swallowed, so the user cannot leave this screen without accepting the terms.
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
		setContentView(R.layout.ss17_terms);

		doAfterSetContentView();

		// Google analytics.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this, "SS17", null);

		// Increment screen load.
		new AsyncApiCall(0, this, true)
				.execute(WebApi.termsShown(getApplicationContext()));

		// The launching intent must carry extras with a "destination" string. It is read here and
		// used only once the terms are accepted.
		Bundle b = getIntent().getExtras();
		final String destination = b.getString("destination");

		WebView view2 = (WebView) findViewById(R.id.view2_web);
		// Loads the main terms page, not the intro page that SS17PersonalTerms shows.
		view2.loadUrl(getString(R.string.terms_main));

		// Submit button.
		ImageView submitx = (ImageView) findViewById(R.id.submitx);

		// Terms.
		final CheckBox termsCheck = (CheckBox) findViewById(R.id.termsCheck);

		submitx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				// An unchecked box only shows a toast; nothing is stored or sent.
				if (termsCheck.isChecked() == false) {
					// Pop off with some toast if you didn't accept the terms
					Tools.toast(getApplicationContext(),
							getResources().getString(
									R.string.ss17_approve_terms));
				} else {
					// Do a WebAPI thing telling it that we accepted the terms!
					new AsyncApiCall(1, SS17Terms.this, true)
							.execute(WebApi
									.termsAccepted(getApplicationContext()));
					// The opt-in is stored and consent given without waiting for the accept call
					// (task id 1) to finish, and the screen moves on straight away.
					LocalStorage.setOptInTerms();
					// Set the correct consent status.
					OneSignal.provideUserConsent(true);

					// Start the other destination from here.
					ActivityLoader.load(SS17Terms.this, destination);
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

	}

	/**
	 * The shown (0) and accepted (1) replies are handled alike. taskId is ignored and the
	 * validated result is discarded.
	 */
	@Override
	public void onTaskCompleted(int taskId, String result) {
		WeakReference<Context> m = new WeakReference<Context>(this);
		Context c = m.get();
		WebInterface.validateJSON(c, result);
	}

	@Override
	public void onTaskCompleted(int taskId, Bundle fromBundle, String result) {

	}

	// Default back button.
	final View.OnClickListener defaultBackButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Sounds.buttonClick();
			return;
		}
	};
}
