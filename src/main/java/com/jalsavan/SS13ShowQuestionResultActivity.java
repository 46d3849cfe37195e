/*
 * Shows the result of one answered quiz question: the question, its four answers, a green frame on
 * the correct answer, and the usernames of the local player and the opponent beside the answers
 * each picked. onCreate reads every value from the launching intent's extras and fills lookup
 * tables that map an answer number to a box view, a frame drawable and a username label. It then
 * uses those tables to place the marks. A report button opens an overlay with a text field, and
 * sending it starts an AsyncApiCall to WebApi.reportQuestion for this question, whose reply
 * arrives in onTaskCompleted. aSyncKilled is set false in onCreate and onResume and true in
 * onPause and onDestroy, so a late reply can tell whether the screen is still active.
 */
package com.jalsavan;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalsavan.util.RoundedTransformation;
import com.jalsavan.util.TransparentTouchListener;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 **********************************************************************************************************************
 * SS13ShowQuestionResultActivity shows a single question with the correct answer and the answers
 * of both players, and lets the user report an error in the question.
 **********************************************************************************************************************
 */


@SuppressWarnings("boxing")
public class SS13ShowQuestionResultActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {
    
    /**
     * Both come from the intent extras in onCreate; a non-empty opponentProfilePic takes
     * precedence over the avatar id in setProfilePic.
     */
    private String opponentUsername;
    private String opponentProfilePic;
    /**
     * Empty until onCreate reads it from the extras; both back paths use it to return to the game
     * screen for this game.
     */
    private String gameId = "";
    /**
     * Direction toggle for animateBox: true slides the overlay upward, and every call flips it.
     */
    private boolean isUp = true;
    /**
     * True from onPause or onDestroy until the next onResume; onTaskCompleted checks it before
     * acting on a successful reply.
     */
    private boolean aSyncKilled = false;
    /**
     * Request id given to AsyncApiCall for the report request and handed back as idBackendRequest.
     */
    private int ASyncReportQuestion = 0;
    
    /**
     * Keys are a colour name followed by an answer number from 1 to 4, such as "green3". Odd
     * numbers map to left-hand frame drawables and even numbers to right-hand ones.
     */
    private Map<String, Integer> colorFrame = new HashMap<>();
    /**
     * Answer number 1 to 4 mapped to the view id of that answer's box image; SparseIntArray.get
     * returns 0 for any other key.
     */
    private SparseIntArray colorBox = new SparseIntArray();
    /**
     * Answer number 1 to 4 mapped to the label that shows the local player's name (the "username2"
     * ids) or the opponent's name (the plain "username" ids).
     */
    private SparseIntArray ownAnswers = new SparseIntArray();
    private SparseIntArray opponentAnswers = new SparseIntArray();
    
    /**
     * Shared by the top bar's back control; it leaves straight for the game screen, unlike
     * onBackPressed, which first closes an open report overlay.
     */
    final OnClickListener defaultBackButton = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Sounds.buttonClick();
            Tools.goBackGameActivity(SS13ShowQuestionResultActivity.this, gameId);
        }
    };
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

	@Override
	protected void attachBaseContext(Context newBase){
		// Wraps the base context with the locale kept in LocalStorage, so every resource string on
		// this screen resolves in the user's chosen language.
		super.attachBaseContext(MyContextWrapper.wrap(newBase, new Locale( LocalStorage.getLocale() )));
	}

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onResume() {
        super
                .onResume();
        aSyncKilled = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        aSyncKilled = true;
        // Frees the drawables held under the root view before the activity is gone.
        Tools.unbindDrawables(findViewById(R.id.ss8_root));
        System.gc();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        aSyncKilled = true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // Only on platform versions older than ECLAIR is the back key routed to onBackPressed by
        // hand; newer versions call onBackPressed themselves. The key is still passed to super
        // afterwards.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onBackPressed() {
        RelativeLayout errorQuestionOverlay = (RelativeLayout) findViewById(R.id.errorQuestionOverlay);
        // The first back press only closes an open report overlay, so a second press is needed to
        // leave the screen.
        if (errorQuestionOverlay.getVisibility() == View.VISIBLE) {
            errorQuestionOverlay.setVisibility(View.GONE);
        } else {
            Tools.goBackGameActivity(this, gameId);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ss8_answer_game);
        doAfterSetContentView();
        Tools.fixTopLayout(findViewById(R.id.topLayout), defaultBackButton, null, this.getClass().getSimpleName());

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Set current screen name (aka tag)
        mFirebaseAnalytics.setCurrentScreen(this, "SS13", null /* class override */);

        aSyncKilled = false;
        
        String question;
        int categoryId = 0;
        int qid = 0;
        
        // Assumes the intent carries extras; getExtras() returning null would throw here.
        opponentUsername = getIntent().getExtras().getString("opponentUsername");
		opponentProfilePic = getIntent().getExtras().getString("opponentProfilePic");

		// Runs after opponentProfilePic is assigned, because setProfilePic checks that field
		// before it looks at the avatar id.
		setProfilePic(getIntent().getExtras().getString("avatarIdOpponent"));

        gameId = getIntent().getExtras().getString("gameId");
        question = getIntent().getExtras().getString("question");
        String a1 = getIntent().getExtras().getString("a1");
        String a2 = getIntent().getExtras().getString("a2");
        String a3 = getIntent().getExtras().getString("a3");
        String a4 = getIntent().getExtras().getString("a4");
        categoryId = getIntent().getExtras().getInt("c");
        qid = getIntent().getExtras().getInt("qid");

        // The correct answer arrives as a string and is parsed, so a missing or non-numeric value
        // throws NumberFormatException. The two player answers arrive as ints, and an absent extra
        // reads as 0, which places no label.
        int correctAnswer = Integer.parseInt(getIntent().getExtras().getString("correctAnswer"));
        int ownAnswer = getIntent().getExtras().getInt("userAnswer");
        int opponentAnswer = getIntent().getExtras().getInt("opponentAnswer");

        // The answer-phase overlay is hidden and the answer box shown, because this screen only
        // displays results.
        RelativeLayout transparentOverlay = (RelativeLayout) findViewById(R.id.transparentOverlay);
        transparentOverlay.setVisibility(View.GONE);

        RelativeLayout answerBox = (RelativeLayout) findViewById(R.id.answerBox);
        answerBox.setVisibility(View.VISIBLE);
        
        TextView vs_opponentUsername;
        TextView t_question;
        TextView t_a1;
        TextView t_a2;
        TextView t_a3;
        TextView t_a4;
        
        RelativeLayout layout_root = (RelativeLayout) findViewById(R.id.ss8_root);
        int bgId = Categories.getCategoryBackgroundForSS8(SS13ShowQuestionResultActivity.this, categoryId);
        // -1 means the category has no background of its own, so the layout's default background
        // stays.
        if (bgId != -1) {
            layout_root.setBackgroundResource(bgId);
        }
        
        vs_opponentUsername = (TextView) findViewById(R.id.vs_username);
        vs_opponentUsername = Tools.fixUsernameForTextView(vs_opponentUsername, opponentUsername);
        
        Typeface typefaceRobotoBold = Fonts.returnFont(getApplicationContext(), "fonts/roboto_bold.ttf");
        
        vs_opponentUsername.setTypeface(typefaceRobotoBold);
        vs_opponentUsername.setText(opponentUsername);
        
        t_question = (TextView) findViewById(R.id.question);
        t_question.setText(question);
        
        t_a1 = (TextView) findViewById(R.id.answer_1_text);
        t_a2 = (TextView) findViewById(R.id.answer_2_text);
        t_a3 = (TextView) findViewById(R.id.answer_3_text);
        t_a4 = (TextView) findViewById(R.id.answer_4_text);
        
        t_a1.setText(a1);
        t_a2.setText(a2);
        t_a3.setText(a3);
        t_a4.setText(a4);
        
        Typeface typeface = Fonts.returnFont(getApplicationContext(), "fonts/BPreplayBold.otf");
        
        t_question.setTypeface(typeface);
        t_a1.setTypeface(typeface);
        t_a2.setTypeface(typeface);
        t_a3.setTypeface(typeface);
        t_a4.setTypeface(typeface);
        
        // These tables must be filled before any lookup below; a SparseIntArray lookup returns 0
        // for a key it does not hold.
        getColorBox();
        getColorRessources();
        
        if (colorBox != null) {
            
            ImageView boxIw = (ImageView) findViewById(colorBox.get(correctAnswer));
            // Only answers 1 to 4 get a green frame. For example, correctAnswer 2 selects
            // "green2", the right-hand green frame, and sets it on answer_2_box.
            if ((colorFrame != null) && (correctAnswer > 0) && (correctAnswer < 5)) {
                
                boxIw.setImageResource(colorFrame.get("green" + correctAnswer));
            }
        }
        
        // this function put integers in SparseIntArray for
        // - opponent answers
        // - user answers
        getOwnAnswer();
        getOpponentAnswer();
        
        // Values 1 to 4 put the opponent's name beside that answer, and 5 puts it on the second
        // label beside the clock. Any other value, such as 0, places nothing. The same variable is
        // reused for each label it fills.
        if ((opponentAnswer > 0) && (opponentAnswer < 5)) {
            vs_opponentUsername = (TextView) findViewById(opponentAnswers.get(opponentAnswer));
            vs_opponentUsername = Tools.fixUsernameForTextView(vs_opponentUsername, opponentUsername);
        }else if(opponentAnswer == 5) {
            vs_opponentUsername = (TextView) findViewById(R.id.clock_username2);
            vs_opponentUsername = Tools.fixUsernameForTextView(vs_opponentUsername, opponentUsername);
        }
        
        // The local player's answer labels are made visible here, while the clock label used for
        // the value 5 keeps its layout visibility.
        if ((ownAnswer > 0) && (ownAnswer < 5)) {

            vs_opponentUsername = (TextView) findViewById(ownAnswers.get(ownAnswer));
            vs_opponentUsername.setVisibility(View.VISIBLE);
            vs_opponentUsername = Tools.fixUsernameForTextView(vs_opponentUsername, LocalStorage.getUsername());
            
        }else if(ownAnswer == 5) {
            vs_opponentUsername = (TextView) findViewById(R.id.clock_username1);
            vs_opponentUsername = Tools.fixUsernameForTextView(vs_opponentUsername, LocalStorage.getUsername());
        }

        // qid is copied into a final local so the click listener below can capture the question
        // id.
        final int questionId = qid;
        ImageView clockImageView = (ImageView) findViewById(R.id.clock);
        // The clock image is reused as the report button on this screen.
        clockImageView.setImageResource(R.drawable.ss13_button_report);
        clockImageView.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {

                Sounds.buttonClick();
                final EditText emailText = (EditText) findViewById(R.id.emailText);
                final RelativeLayout errorQuestionOverlay = (RelativeLayout) findViewById(R.id.errorQuestionOverlay);
                // Each tap opens the overlay, shows the keyboard on the text field and attaches
                // fresh listeners to the overlay's controls.
                errorQuestionOverlay.setVisibility(View.VISIBLE);
                Tools.showKeyboard(SS13ShowQuestionResultActivity.this, emailText);
                
				TextView back = (TextView) findViewById(R.id.back);
				Typeface typefaceRobotoBold = Fonts.returnFont(getApplicationContext(), "fonts/roboto_bold.ttf");
				
				back.setTypeface(typefaceRobotoBold);
        
                back.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Sounds.buttonClick();
                        // Back clears the text and hides the overlay without sending anything.
                        emailText.setText("");
                        errorQuestionOverlay.setVisibility(View.GONE);
                    }

                });
                
                final ImageView emailOk = (ImageView) findViewById(R.id.emailOk);
                emailOk.setOnTouchListener(new TransparentTouchListener());
                
                emailOk.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // disable keyboard
                        Tools.hideKeyboard(SS13ShowQuestionResultActivity.this);
                        // Sends a done action to the field after the keyboard is hidden, so the
                        // editor is closed before the overlay disappears.
                        emailText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                        Sounds.buttonClick();
                        errorQuestionOverlay.setVisibility(View.GONE);
                        String email = emailText.getText().toString();
                        String emailEncoded;
                        // Empty text sends nothing. In both cases the field is cleared afterwards,
                        // so the next opening starts blank.
                        if (email.length() > 0) {
                            try {
                                // Send the report text URL-encoded to the backend
                                emailEncoded = URLEncoder.encode(email, "UTF-8");
                                // The reply is delivered to onTaskCompleted(int, String) with
                                // ASyncReportQuestion as its request id.
                                new AsyncApiCall(ASyncReportQuestion, SS13ShowQuestionResultActivity.this, true).execute(new String[] { WebApi.reportQuestion(emailEncoded, questionId) });
                            } catch (UnsupportedEncodingException e) {
                                String str = getResources().getString(R.string.ss10_email_error);
                                Tools.toast(getApplicationContext(), str);
                            }
                        }
                        emailText.setText("");
                    }

                });
                
                // The send button starts disabled and dimmed by a translucent white filter. The
                // watcher below re-enables it once the field holds any text and disables it again
                // when the field is emptied.
                emailOk.setClickable(false);
                emailOk.setColorFilter(0x77FFFFFF, PorterDuff.Mode.SRC_ATOP);
                emailText.addTextChangedListener(new TextWatcher() {
                    
                    @Override
                    public void afterTextChanged(Editable s) {
                        
                        // Enable the send button only when there is input
                        String email = emailText.getText().toString();
                        if (email.length() > 0) {
                            emailOk.clearColorFilter();
                            emailOk.setClickable(true);
                        } else {
                            
                            emailOk.setColorFilter(0x77FFFFFF, PorterDuff.Mode.SRC_ATOP);
                            emailOk.setClickable(false);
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
            
        });
        
        // The answer rows are made non-clickable because this screen only shows results and takes
        // no new answer.
        RelativeLayout a1r = (RelativeLayout) findViewById(R.id.answer_1);
        RelativeLayout a2r = (RelativeLayout) findViewById(R.id.answer_2);
        RelativeLayout a3r = (RelativeLayout) findViewById(R.id.answer_3);
        RelativeLayout a4r = (RelativeLayout) findViewById(R.id.answer_4);
        
        a1r.setClickable(false);
        a2r.setClickable(false);
        a3r.setClickable(false);
        a4r.setClickable(false);
    }

	/**
	 * Loads the opponent's picture from its WebApi URL when opponentProfilePic is non-empty.
	 * Otherwise it picks a neutral avatar from the first character of avatarId, "2" for female and
	 * anything else for male. With neither it hides the image. The size is the dimension rounded
	 * to the nearest pixel, so 47.6 becomes 48, and a corner radius of half the size makes the
	 * image round.
	 */
	private void setProfilePic( String avatarId ) {

		ImageView ivPic = (ImageView) findViewById( R.id.avatarProfilePic );

		// avatar size in pixels
		int size = (int) (getResources().getDimension( R.dimen.avatarProfileMedium ) + 0.5f);

		if( opponentProfilePic != null && opponentProfilePic.length() > 0 ) {
			Picasso.get().load( WebApi.getPicAvatar( opponentProfilePic ) ).resize( size, size ).transform( new RoundedTransformation( size/2,0)).into( ivPic );
		}
		else if( avatarId != null && avatarId.length() > 0 ) {

			// Only this branch checks ivPic for null; the other two branches use it directly.
			if( ivPic != null ) {
				ivPic.setVisibility( View.VISIBLE );

				String genderId = avatarId.substring( 0, 1 );
				L.debug( "gender avatarId:" + genderId );

				if( genderId.equals( "2" ) ) {
					Picasso.get().load( R.drawable.ss99_avatar_neutral_id_female2 ).resize( size, size ).transform( new RoundedTransformation( size/2,0)).into( ivPic );
				}
				else {
					Picasso.get().load( R.drawable.ss99_avatar_neutral_id_male2 ).resize( size, size ).transform( new RoundedTransformation( size/2,0)).into( ivPic );
				}
			}
		}
		else {
			ivPic.setVisibility( View.INVISIBLE );
		}
	}

    /**
     * Slides the report overlay vertically by the screen height minus the overlay's height, upward
     * when isUp is true and downward otherwise. For example, with a 1920 px screen and a 400 px
     * box, the distance is 1520 and an upward move ends at -1520. The overlay is made visible
     * before measuring, and its height is taken from the current layout.
     */
    protected void animateBox() {
        
        final RelativeLayout box = (RelativeLayout) findViewById(R.id.errorQuestionOverlay);
        
        float direction;
        
        if (isUp) {
            direction = -1;
        } else {
            direction = 1;
        }
        
        box.setVisibility(View.VISIBLE);
        
        L.toast(SS13ShowQuestionResultActivity.this, "box height: " + box.getHeight());
        
        final float distance = Tools.getScreenHeight(this) - box.getHeight() * 1;
        
        final float positionYStart = direction * distance;
        
        final int layoutTopOrBottomRule;
        if (isUp) {
            layoutTopOrBottomRule = RelativeLayout.ALIGN_PARENT_TOP;
        } else {
            layoutTopOrBottomRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
        }
        
        // A TranslateAnimation moves only the drawing and not the layout position, so the end
        // listener below re-anchors the box with layout rules to keep it at the edge it reached.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, positionYStart);
        
        anim.setDuration(1500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // A 1 ms zero translation replaces the finished animation before the new layout
                // params move the box to the top or bottom edge, centred horizontally.
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0);
                
                anim.setDuration(1);
                
                box.startAnimation(anim);
                
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(box.getLayoutParams());
                
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                
                lp.addRule(layoutTopOrBottomRule);
                
                box.setLayoutParams(lp);
            }
            
        });
        
        box.startAnimation(anim);
        
        // The direction is flipped when the animation starts, not when it ends, so a second call
        // during a slide goes the other way.
        isUp = !isUp;
        
    }
    
    private void getColorBox() {
        colorBox.put(1, R.id.answer_1_box);
        colorBox.put(2, R.id.answer_2_box);
        colorBox.put(3, R.id.answer_3_box);
        colorBox.put(4, R.id.answer_4_box);
    }
    
    /**
     * Only the "green" entries are read in this class, keyed by the correct answer's number.
     */
    private void getColorRessources() {
        colorFrame.put("green1", R.drawable.ss8_box_answer_left_green);
        colorFrame.put("green2", R.drawable.ss8_box_answer_right_green);
        colorFrame.put("green3", R.drawable.ss8_box_answer_left_green);
        colorFrame.put("green4", R.drawable.ss8_box_answer_right_green);
        
        colorFrame.put("red1", R.drawable.ss8_box_answer_left_red);
        colorFrame.put("red2", R.drawable.ss8_box_answer_right_red);
        colorFrame.put("red3", R.drawable.ss8_box_answer_left_red);
        colorFrame.put("red4", R.drawable.ss8_box_answer_right_red);
        
        colorFrame.put("yellow1", R.drawable.ss8_box_answer_left_yellow);
        colorFrame.put("yellow2", R.drawable.ss8_box_answer_right_yellow);
        colorFrame.put("yellow3", R.drawable.ss8_box_answer_left_yellow);
        colorFrame.put("yellow4", R.drawable.ss8_box_answer_right_yellow);
        
        colorFrame.put("white1", R.drawable.ss8_box_answer_left_white_state);
        colorFrame.put("white2", R.drawable.ss8_box_answer_right_white_state);
        colorFrame.put("white3", R.drawable.ss8_box_answer_left_white_state);
        colorFrame.put("white4", R.drawable.ss8_box_answer_right_white_state);
    }
    
    private void getOwnAnswer() {
        
        ownAnswers.put(1, R.id.answer_1_username2);
        ownAnswers.put(2, R.id.answer_2_username2);
        ownAnswers.put(3, R.id.answer_3_username2);
        ownAnswers.put(4, R.id.answer_4_username2);
    }
    
    private void getOpponentAnswer() {
        
        opponentAnswers.put(1, R.id.answer_1_username);
        opponentAnswers.put(2, R.id.answer_2_username);
        opponentAnswers.put(3, R.id.answer_3_username);
        opponentAnswers.put(4, R.id.answer_4_username);
    }
    

    /**
     * A reply whose "success" field is missing or 0 shows the backend error toast, and so does a
     * reply that is not valid JSON. Parsing failures are caught, so the method always goes on to
     * the second check. It then validates the data again through WebInterface.validateJSON and
     * stops on null. idBackendRequest is never inspected, so every reply is handled the same way.
     */
    @Override
    public void onTaskCompleted(int idBackendRequest, String data) {
        try {
            JSONObject json = new JSONObject(data);
            int success = json.optInt("success", 0);
            
            if (success == 0) {
                String genericJsonError = getResources().getString(R.string.ss13_backend_error);
                Tools.toast(getApplicationContext(), genericJsonError);
                
            } else {
                if (!aSyncKilled) {
                    
                }
            }
        } catch (JSONException e) {
            String genericJsonError = getResources().getString(R.string.ss13_backend_error);
            Tools.toast(getApplicationContext(), genericJsonError);
            
        }
        
        // Validate the response data
        Context context = new WeakReference<>(this).get();
        JSONObject dataJson = WebInterface.validateJSON(context, data);
        if (dataJson == null) return;
        
        if (!aSyncKilled) {
            
        }
    }
    
    /**
     * This overload with a saved state does nothing; replies to this screen go through the
     * two-argument version.
     */
    @Override
    public void onTaskCompleted(int idBackendRequest, Bundle savedState, String data) {
        
    }
}
