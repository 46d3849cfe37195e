/*
 * Lets the user pick the app language from a spinner of images and then routes them onward. Index
 * 0 of the spinner is a prompt picture in the current locale, and the button ignores presses while
 * any prompt image is selected. Once a flag is chosen, the language is stored and either the
 * account screen opens or the cached login is checked. A successful check starts a chain of calls,
 * CHECK_LOGIN then LOAD_MYGROUPS then LOAD_GAMES, each started from onTaskCompleted when the
 * previous response arrives. The chain ends on the terms screen or the games screen.
 */
package com.jalsavan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PreSS0Activity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {

  /**
   * Request type codes passed to AsyncApiCall and compared in onTaskCompleted to choose the next
   * step, so each must stay distinct.
   */
  private int CHECK_LOGIN = 1;
  private int LOAD_GAMES = 2;
  private int LOAD_MYGROUPS = 4;

  /**
   * Set true in onStart and onResume and false in onStop, so the no-internet dialog appears only
   * while this screen is showing.
   */
  private boolean visible = false;
  /**
   * Drawable resource id of the chosen flag, saved through setLanguageForSpinner.
   */
  private Integer langForSpinner;
  private String lang;
  private int check = 0;
  private FirebaseAnalytics mFirebaseAnalytics;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Obtain the FirebaseAnalytics instance.
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    mFirebaseAnalytics.setCurrentScreen(this,"PreSS0", null/* class override */);

    setContentView(R.layout.activity_pre_ss0);
    doAfterSetContentView();
    TextView txtinstructions = findViewById(R.id.txtInstructions);
    Typeface BPlay_Bold = Fonts.returnFont(this, "fonts/BPreplayBold.otf");
    txtinstructions.setTypeface(BPlay_Bold);

    ImageView changeLanguageBtn = findViewById(R.id.changeLanguageBtn);

    // Picks the prompt image for the stored locale, for example "de" gives click_here_german, and
    // any unlisted locale falls back to the English prompt.
    Integer langUse = 0;
    if(LocalStorage.getLocale().equals("el")){
      langUse = R.drawable.click_here_greek;
    } else if(LocalStorage.getLocale().equals("en")){
      langUse = R.drawable.click_here_english;
    }else if(LocalStorage.getLocale().equals("de")){
      langUse = R.drawable.click_here_german;
    }else if(LocalStorage.getLocale().equals("ru")){
      langUse = R.drawable.click_here_ru;
    }else{
      langUse = R.drawable.click_here_english;
    }
    // Index 0 must stay the prompt, since setSelection(0) below and the guard in the click handler
    // both depend on it; the other items are drawable ids that the handler maps back to language
    // codes.
    Integer mImages[]= new Integer[]{
            langUse,
            R.drawable.language_uk,
            R.drawable.language_ru,
            R.drawable.language_de,
            R.drawable.language_el
    };
    SimpleImageArrayAdapter adapter = new SimpleImageArrayAdapter(getApplicationContext(),mImages);

    // pick language
    final Spinner sLanguages = findViewById(R.id.language);
    sLanguages.setAdapter(adapter);

    sLanguages.setSelection(0,false);

    // Left empty because the selection is read only when the button is pressed.
    sLanguages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }



    });

    changeLanguageBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Parses the selected item's text as an int, so the adapter's items must print as the
        // resource ids from mImages.
        Integer selectedItem = Integer.parseInt(sLanguages.getSelectedItem().toString());
        // The double negation returns when the selection equals any of the four prompt images, so
        // pressing before choosing a flag does nothing.
        if(!(selectedItem != R.drawable.click_here_greek && selectedItem != R.drawable.click_here_english && selectedItem != R.drawable.click_here_german && selectedItem != R.drawable.click_here_ru)) {
          return;
        }
        Sounds.buttonClick();
        // Disables the button and shows the pushed image before any request starts, so a second
        // press cannot begin another login chain.
        changeLanguageBtn.setClickable(false);
        changeLanguageBtn.setEnabled(false);
        changeLanguageBtn.setImageResource(R.drawable.ss99_button_go_middle_pushed);
        langForSpinner = selectedItem;

        lang = "";

        // Maps the flag back to a language code; anything else becomes "en".
        if( selectedItem == R.drawable.language_el ){
          lang = "el";
        }
        else if( selectedItem == R.drawable.language_uk ){
          lang = "en";
        }
        else if( selectedItem == R.drawable.language_de ){
          lang = "de";
        }
        else if( selectedItem == R.drawable.language_ru ){
          lang = "ru";
        }else{
          lang = "en";
        }


        LocalStorage.setLanguageForBackend(lang);
        LocalStorage.setLocale(lang);
        LocalStorage.setLanguageForSpinner(langForSpinner);

        App.refreshVersion(getApplicationContext());
        LocalStorage.setInitialLanguageSetupDone(true);

        // With a stored login, the server checks the cached credentials, using the email or
        // Facebook variant chosen by the stored type. Otherwise the account screen opens.
        if( LocalStorage.getUserLogin() ) {

          if( LocalStorage.getType().equals("email") ){
            // email login
            new AsyncApiCall(CHECK_LOGIN, PreSS0Activity.this, false).execute(WebApi.checkCachedLoginDataValidEmail(PreSS0Activity.this));
          }
          else{
            // facebook login
            new AsyncApiCall(CHECK_LOGIN, PreSS0Activity.this, false).execute(WebApi.checkCachedLoginValidFacebook(PreSS0Activity.this));
          }
        }
        else{
          // start fresh by going to account screen
          startAccountActivity();
        }
      }
    });

  }

  /**
   * finish() removes this screen, so Back does not return to the language picker.
   */
  private void startAccountActivity(){
    Intent intent = new Intent(this, SS0AccountActivity.class);
    startActivity(intent);
    finish();
  }

  /**
   * Hands the raw games JSON text and the splash flag to the games screen, then finishes this
   * screen.
   */
  private void startGamesActivity(String response){
    Intent intent = new Intent(getApplicationContext(), SS3GamesUpdatedActivity.class);
    intent.putExtra("splash", 1);
    intent.putExtra("games", response);
    startActivity(intent);
    finish();
  }

  /**
   * Wraps the base context with the stored locale before super, so resources loaded in onCreate
   * use that language.
   */
  @Override
  protected void attachBaseContext(Context base) {
    // set locale
    Context newBase = MyContextWrapper.wrap(base, new Locale(LocalStorage.getLocale()));
    super.attachBaseContext(newBase);
  }

  @Override
  protected void onStart() {
    super.onStart();
    visible = true;
    GoogleAnalytics.getInstance(this).reportActivityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    visible = false;
    GoogleAnalytics.getInstance(this).reportActivityStop(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    visible = true;
  }

  @Override
  public void onTaskCompleted(int type, String response) {

    // validate json
    JSONObject result = WebInterface.validateJSON(this, response);

    if (result != null) {

      if (type == CHECK_LOGIN) {

        // A missing loginSuccess counts as "0", which clears all stored data and sends the user to
        // the account screen.
        if ( (result.optString("loginSuccess", "0").equals("0")) ) {

          LocalStorage.clear();
          startAccountActivity();

        } else {

          LocalStorage.setGender(result.optString("gender", "m"));
          LocalStorage.setIsProUser(result.optInt("isPro",0));
          LocalStorage.setTournamentMode(result.optInt("tournamentMode", 0));

          // showTerms 0 records the opt-in now. Otherwise the stored opt-in is left unchanged and
          // decides where LOAD_GAMES routes.
          int check = result.optInt("showTerms", 0);
          if(check == 0){
            LocalStorage.setOptInTerms();
          }

          Ads.setStorageParameter(result);

          // Each MethodNotAllowedException is only printed, so the chain goes on to load groups
          // even when the Freshchat updates fail.
          FreshchatUser user = Freshchat.getInstance(getApplicationContext()).getUser();
          user.setFirstName(result.optString("username", ""));
          try {
            Freshchat.getInstance(getApplicationContext()).setUser(user);
          } catch (MethodNotAllowedException e) {
            e.printStackTrace();
          }
          Map<String, String> properties = new HashMap<String, String>();
          properties.put("userId", result.optString("userId", ""));
          properties.put("userType", LocalStorage.getType());
          // Reads isPro back after setIsProUser above, so a response with isPro 1 yields "pro".
          properties.put("pro", LocalStorage.getIsProUser() == 1 ? "pro": "not-pro");
          try {
            Freshchat.getInstance(getApplicationContext()).setUserProperties(properties);
          } catch (MethodNotAllowedException e) {
            e.printStackTrace();
          }

          // load the user's groups next
          new AsyncApiCall(LOAD_MYGROUPS, PreSS0Activity.this, false).execute(WebApi.getMyGroups());
        }

      } else if (type == LOAD_MYGROUPS) {

        L.debug("active group " + result.toString());
        // The groups array is both cached and turned into categories; a missing groupIdActive
        // stores 0.
        Cache.cacheGroups(result.optJSONArray("groups"));
        Categories.createCategories(result.optJSONArray("groups"), false, getApplicationContext());

        LocalStorage.setActiveGroup(result.optInt("groupIdActive",0));

        // load games
        new AsyncApiCall(LOAD_GAMES, PreSS0Activity.this, false).execute(WebApi.getGames());

      } else if (type == LOAD_GAMES) {

        // Without the terms opt-in, the personal screen opens with ss3 as its destination, and the
        // games response is not passed along.
        if ( !LocalStorage.getOptInTerms() ) {
          Bundle extra = new Bundle();
          extra.putString("destination", ActivityLoader.ss3);
          ActivityLoader.load(PreSS0Activity.this, ActivityLoader.ss17Personal, extra);
        }
        else {
          // pass the loaded games on
          startGamesActivity(result.toString());
        }
      }
    }
    else{

      if (visible) {
        // no internet message
        new NoInternetDialogClose(PreSS0Activity.this) {
        };
      }
    }
  }

  /**
   * Bundle-based callbacks are not handled here.
   */
  @Override
  public void onTaskCompleted(int type, Bundle bundle, String response) {
  }
}
