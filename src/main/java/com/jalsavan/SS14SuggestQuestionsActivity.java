/*
 * Lets the user suggest a quiz question: they pick a category from a dialog list, fill in the
 * question, one right answer and three wrong ones, accept the terms, and the texts are URL-encoded
 * and sent through an AsyncApiCall that has this activity as its listener. onCreate builds the
 * form and also starts a request to show the submit screen. onTaskCompleted clears the form only
 * for the submit request's id, and only while aSyncKilled is false. The field view records whether
 * the form (0) or the terms page (1) is showing, and onBackPressed uses it to either leave the
 * screen or go back to the form.
 */
package com.jalsavan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalsavan.util.TransparentTouchListener;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SS14SuggestQuestionsActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {

	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Set true in onPause and onDestroy and false in onResume and onCreate; onTaskCompleted
	 * ignores results while it is true, so a late response cannot reset the form of a screen that
	 * is no longer active.
	 */
	private boolean aSyncKilled = false;
	/**
	 * Request ids handed to AsyncApiCall and compared in onTaskCompleted; only a result with
	 * ASyncSuggestQuestion's id clears the form, while the show-submit result is validated and
	 * then dropped.
	 */
	private int ASyncSuggestQuestion = 0;
	private int ASyncShowSubmitQuestion = 1;
	/**
	 * 0 means no category has been chosen and makes submit refuse; otherwise it holds the id
	 * looked up in the categories map.
	 */
	private int categoryInt = 0;
	/**
	 * 0 while the form is visible, 1 while the terms web page is shown; onBackPressed branches on
	 * it.
	 */
	private int view = 0;

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with the locale kept in LocalStorage, so resources on this screen
		// load in the selected language.
		super.attachBaseContext(MyContextWrapper.wrap(newBase, new Locale(LocalStorage.getLocale())));
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		aSyncKilled = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		aSyncKilled = true;
		Tools.unbindDrawables(findViewById(R.id.ss14_root));
		System.gc();
	}

	@Override
	public void onPause() {
		super.onPause();
		aSyncKilled = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ss14_suggest_question);

		doAfterSetContentView();

		final View topLayout = findViewById(R.id.topLayout);
		// The top bar starts with defaultBackButton, which leaves for settings; the terms link
		// swaps in alternativeBackButton.
		Tools.fixTopLayout(topLayout, defaultBackButton, null, getClass().getSimpleName());


		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(SS14SuggestQuestionsActivity.this, "SS14", null);

		view = 0;
		aSyncKilled = false;

		// Show submit a question screen
		AsyncApiCall aSyncShowSubmitQuestion = new AsyncApiCall(ASyncShowSubmitQuestion, SS14SuggestQuestionsActivity.this, true);
		aSyncShowSubmitQuestion.execute(WebApi.showSubmitQuestion());

		// Build spinner
		String[] arraySpinner;
		HashMap<String, Integer> categories = new HashMap();

		String[] categoriesText = Categories.getCategoriesText();
		List<String> categoriesArrayList = new ArrayList<String>();

		// Ids are the 1-based position in the full array, and "-" entries are skipped but still
		// use up a position. For {"History","-","Sports"} the map gets History→1 and Sports→3, and
		// the list shows only History and Sports. If two entries share a text, the map keeps the
		// later id while the list shows both.
		for (int i = 0; i < categoriesText.length; i++) {
			if(!categoriesText[i].equals("-")){
				// category id is the 1-based position in the categories text
				categories.put(categoriesText[i], (i + 1));
				categoriesArrayList.add(categoriesText[i]);
			}
		}

		arraySpinner = new String[categoriesArrayList.size()];
		arraySpinner = categoriesArrayList.toArray(arraySpinner);

		L.debug(categories.toString());

		// Final copies so the anonymous dialog listener below can read them.
		final String[] arraySpinner2 = arraySpinner;
		final HashMap<String, Integer> categories2 = categories;

		// Populate category spinner
		final ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(SS14SuggestQuestionsActivity.this, R.layout._custom_spinner_item, arraySpinner);

		// A TextView acts as the spinner: each tap builds a new AlertDialog listing the categories
		// through modeAdapter.
		final TextView spinner = (TextView) findViewById(R.id.spinner);
		spinner.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SS14SuggestQuestionsActivity.this);

				builder.setTitle(SS14SuggestQuestionsActivity.this.getResources().getString(R.string.ss14_category));

				builder.setAdapter(modeAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						spinner.setText(arraySpinner2[which]);
						// The shown text always comes from arraySpinner2, which was built in the
						// same loop as categories2, so the lookup finds a key.
						categoryInt = categories2.get(spinner.getText().toString());
						dialog.dismiss();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		final EditText questionEdit = (EditText) findViewById(R.id.question);
		final EditText answer1Edit = (EditText) findViewById(R.id.answer_1_text);
		final EditText answer2Edit = (EditText) findViewById(R.id.answer_2_text);
		final EditText answer3Edit = (EditText) findViewById(R.id.answer_3_text);
		final EditText answer4Edit = (EditText) findViewById(R.id.answer_4_text);
		final CheckBox termsCheck = (CheckBox) findViewById(R.id.termsCheck);

		// Submit question button
		ImageView submitButton = (ImageView) findViewById(R.id.submitx);
		submitButton.setOnTouchListener(new TransparentTouchListener());

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				L.debug("fire");
				L.debug("categoryId:" + categoryInt);

				// A category must be chosen
				if (categoryInt == 0){
					Tools.toast(getApplicationContext(), getResources().getString(R.string.ss14_missing_category));
					return;
				}

				String question = questionEdit.getText().toString();
				String answerRight = answer1Edit.getText().toString();
				String answerWrong1 = answer2Edit.getText().toString();
				String answerWrong2 = answer3Edit.getText().toString();
				String answerWrong3 = answer4Edit.getText().toString();

				if(question.length() == 0){
					Tools.toast(getApplicationContext(), getResources().getString(R.string.ss14_missing_question));
					return;
				}

				if(answerRight.length() == 0){
					Tools.toast(getApplicationContext(), getResources().getString(R.string.ss14_missing_right_answer));
					return;
				}

				if(answerWrong1.length() == 0){
					Tools.toast(getApplicationContext(), getResources().getString(R.string.ss14_missing_wrong_answer1));
					return;
				}

				if(answerWrong2.length() == 0){
					Tools.toast(getApplicationContext(), getResources().getString(R.string.ss14_missing_wrong_answer2));
					return;
				}

				if(answerWrong3.length() == 0){
					Tools.toast(getApplicationContext(), getResources().getString(R.string.ss14_missing_wrong_answer3));
					return;
				}

				if(!termsCheck.isChecked()){
					Tools.toast(getApplicationContext(), getResources().getString(R.string.ss14_approve_terms));
					return;
				}

				try {
					// Each text is form-encoded as UTF-8 before WebApi.submitQuestion builds the
					// request, so for example spaces become '+'. Every Java platform must support
					// UTF-8, so the catch only satisfies the checked exception.
					answerRight = URLEncoder.encode(answerRight, "UTF-8");
					answerWrong1 = URLEncoder.encode(answerWrong1, "UTF-8");
					answerWrong2 = URLEncoder.encode(answerWrong2, "UTF-8");
					answerWrong3 = URLEncoder.encode(answerWrong3, "UTF-8");
					question = URLEncoder.encode(question, "UTF-8");

					Tools.hideKeyboard(SS14SuggestQuestionsActivity.this);

					answer4Edit.onEditorAction(EditorInfo.IME_ACTION_DONE);

					AsyncApiCall aSyncSuggestQuestion = new AsyncApiCall(ASyncSuggestQuestion, SS14SuggestQuestionsActivity.this, true);
					// categoryInt goes as the numeric category id, not as the shown text.
					aSyncSuggestQuestion.execute(WebApi.submitQuestion(answerRight, answerWrong1, answerWrong2, answerWrong3, question, categoryInt));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});

		// Terms button click
		TextView terms = (TextView) findViewById(R.id.terms);

		// Shows the terms: view2 becomes visible with the web view loading the URL from the
		// terms_questions string, the form is hidden, the top bar's back button becomes
		// alternativeBackButton, and view is set to 1.
		terms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinearLayout view1 = (LinearLayout) findViewById(R.id.view1);
				WebView wv = (WebView) findViewById(R.id.view2_web);
				LinearLayout view2 = (LinearLayout) findViewById(R.id.view2);
				view2.setVisibility(View.VISIBLE);

				// Terms
				wv.loadUrl(SS14SuggestQuestionsActivity.this.getString(R.string.terms_questions));

				view1.setVisibility(View.GONE);
				
				Tools.fixTopLayout(topLayout, alternativeBackButton, null, getClass().getSimpleName());
				
				view = 1;
			}
		});

	}

	/**
	 * Field initializers run when the activity object is constructed, before onCreate, so this
	 * listener already exists when onCreate passes it to fixTopLayout.
	 */
	final View.OnClickListener defaultBackButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Sounds.buttonClick();
			Tools.goBackSettings(SS14SuggestQuestionsActivity.this);
		}
	};
	
	final View.OnClickListener alternativeBackButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			performAlternativeButtonClick();
		}
	};

	/**
	 * Undoes the terms click: scrolls the form to the top, hides view2, blanks the web view
	 * (clearView before JELLY_BEAN_MR2, loading about:blank from then on), shows the form again,
	 * restores defaultBackButton and sets view back to 0.
	 */
	protected void performAlternativeButtonClick() {
		Sounds.buttonClick();
		LinearLayout view1 = (LinearLayout) findViewById(R.id.view1);
		LinearLayout view2 = (LinearLayout) findViewById(R.id.view2);
		WebView wv = (WebView) findViewById(R.id.view2_web);

		ScrollView sv = (ScrollView) findViewById(R.id.ScrollView);
		sv.scrollTo(0, 0);

		view2.setVisibility(View.GONE);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			wv.clearView();
		} else {
			wv.loadUrl("about:blank");
		}
		view1.setVisibility(View.VISIBLE);
		
		Tools.fixTopLayout(findViewById(R.id.topLayout), defaultBackButton, null, getClass().getSimpleName());
		
		view = 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only on API levels below ECLAIR is the back key routed to onBackPressed by hand; on
		// later levels the framework calls onBackPressed itself, so this avoids a second call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// With the form showing, back leaves for settings; with the terms showing, it only returns
		// to the form.
		if (view == 0){
			Tools.goBackSettings(this);
		} else{
			performAlternativeButtonClick();
		}
	}

	@Override
	public void onTaskCompleted(int id, Bundle fromBundle, String result) {}

	@Override
	public void onTaskCompleted(int id, String result) {
		JSONObject object = null;

		WeakReference<Context> dummyActivity = new WeakReference<Context>(this);

		// The result is validated before aSyncKilled and the id are checked, so validation runs
		// for every result, even those that are then ignored.
		object = WebInterface.validateJSON(dummyActivity.get(), result);
		if (object == null) {
			return;
		}
		if (aSyncKilled || id != ASyncSuggestQuestion) {
			return;
		}

		EditText questionEdit = (EditText) findViewById(R.id.question);
		EditText answer1Edit = (EditText) findViewById(R.id.answer_1_text);
		EditText answer2Edit = (EditText) findViewById(R.id.answer_2_text);
		EditText answer3Edit = (EditText) findViewById(R.id.answer_3_text);
		EditText answer4Edit = (EditText) findViewById(R.id.answer_4_text);
		TextView spinner = (TextView) findViewById(R.id.spinner);
		CheckBox termsCheck = (CheckBox) findViewById(R.id.termsCheck);

		// Clear the form
		questionEdit.setText("");
		answer1Edit.setText("");
		answer2Edit.setText("");
		answer3Edit.setText("");
		answer4Edit.setText("");
		// The category label and categoryInt are reset together, so the next submit again requires
		// a category to be chosen.
		spinner.setText(SS14SuggestQuestionsActivity.this.getString(R.string.ss14_category));
		categoryInt = 0;
		termsCheck.setChecked(false);
		

	}
}
