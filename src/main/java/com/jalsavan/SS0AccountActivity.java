/*
 * Shows the account choice screen with two buttons, new player and existing player. Each button
 * opens MainActivity with an "action" extra naming the choice, but only when an internet
 * connection is present. Without a connection, a no-internet dialog appears and the user stays
 * here. API responses are only passed to validateJSON, and its result is discarded.
 */
package com.jalsavan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalsavan.util.TransparentTouchListener;

import java.util.Locale;

public class SS0AccountActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {

  private int GET_INITIAL_PARAMETERS = 0;
  private FirebaseAnalytics mFirebaseAnalytics;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Obtain the FirebaseAnalytics instance.
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    mFirebaseAnalytics.setCurrentScreen(this, "SS0", null /* class override */);
    setContentView(R.layout.ss0_account);
    doAfterSetContentView();

    ImageView newPlayer = findViewById(R.id.new_player);
    newPlayer.setOnTouchListener(new TransparentTouchListener());
    newPlayer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Sounds.buttonClick();
        startMainActivity("new_player");
      }
    });

    ImageView existingPlayer = findViewById(R.id.existing_account);
    existingPlayer.setOnTouchListener(new TransparentTouchListener());
    existingPlayer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Sounds.buttonClick();
        startMainActivity("existing_player");
      }
    });
  }

  @Override
  protected void attachBaseContext(Context base) {
    // set locale
    Context newBase = MyContextWrapper.wrap(base, new Locale(LocalStorage.getLocale()));
    super.attachBaseContext(newBase);
  }

  @Override
  protected void onStart() {
    super.onStart();
    GoogleAnalytics.getInstance(this).reportActivityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    GoogleAnalytics.getInstance(this).reportActivityStop(this);
  }

  /**
   * action is "new_player" or "existing_player", and MainActivity reads it from the intent extras.
   * The connection is checked first so the next screen is never opened offline.
   */
  private void startMainActivity(String action){

    if( WebInterface.hasInternetConnection() ) {

      Intent intent = new Intent(getApplicationContext(), MainActivity.class);
      intent.putExtra("action", action);
      startActivity(intent);
      // Slides the next screen in from the right, and finish() keeps this screen off the back
      // stack.
      overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
      finish();

    }
    else{
      // The empty run leaves nothing to do after the dialog, so the user can simply press a button
      // again.
      new NoInternetDialog(SS0AccountActivity.this) {
        @Override
        public void run() {}
      };
    }
  }

  @Override
  public void onTaskCompleted(int type, String response) {

    // validate json
    WebInterface.validateJSON(this, response);
  }

  @Override
  public void onTaskCompleted(int type, Bundle data, String response) {
  }

 }
