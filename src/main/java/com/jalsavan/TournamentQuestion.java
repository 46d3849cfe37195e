/*
 * Runs one tournament quiz screen. It fetches a round's question from the web API and shows it
 * with four answer boxes and a frame-animated countdown clock. It then sends either the tapped
 * answer or the time-up answer 5, together with the elapsed seconds. From the server's reply it
 * colours the boxes, then either fetches the next round after a server-given delay or opens the
 * results screen. onTaskCompleted handles both async calls, told apart by task ID. The timer state
 * (countDownTimeLeft, countDownRunning, currentTimeOnPause, callInProgress) is shared by the
 * clock, the lifecycle callbacks and the phone-state listener, so a pause or a call stops the
 * clock and a later resume restarts it from the remaining time.
 */
package com.jalsavan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.badoo.mobile.util.WeakHandler;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.jalsavan.util.ViewCache;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TournamentQuestion extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {
    /**
     * Used only in onResume: when the time left has already run out during a pause, the clock
     * restarts with 2 * 200 = 400 ms so the time-up path still runs through onFinish.
     */
    private static int CLOCK_TICK_MILLIS = 200;
    /**
     * Fallback answer time in milliseconds (18 seconds), used when the question has no
     * secondsToAnswer.
     */
    private static int DEFAULT_GAME_TIME = 18 * 1000;
    private static int NEW_GAME_DELAY = 1000;
    private static int ANSWER_DELAY = 1000;

    /**
     * Task IDs passed to AsyncApiCall and compared in onTaskCompleted to tell a question reply
     * from an answer reply.
     */
    private int ASYNC_GET_TOURNAMENT_QUESTION = 0;
    private int ASYNC_SEND_TOURNAMENT_ANSWER = 1;

    /**
     * 1 to 4 for the tapped box, or answerTimeUp (5) when the clock ran out; compared with the
     * server's noCorrectAnswer to pick the box colours.
     */
    private int userAnswer = 0;

    /**
     * Static, so onCreate resets it. -1 means there is no countdown to resume; otherwise it holds
     * the milliseconds left at the last clock tick, which onResume and the call-idle handler use
     * to restart the clock.
     */
    public static long countDownTimeLeft = -1;
    boolean countDownRunning = false;
    /**
     * Wall-clock milliseconds when the activity paused with the clock running; onResume subtracts
     * it from the current time to get the sleep time.
     */
    public long currentTimeOnPause = -1;
    /**
     * True while the activity is paused, stopped, destroyed or on an active call; clearGame does
     * nothing while it is set.
     */
    private boolean aSyncKilled = false;
    /**
     * Set when the phone rings. While it is set, onResume does not restart the clock; the idle
     * call state restarts it instead.
     */
    boolean callInProgress = false;

    private WeakReference<Activity> weakActivity;
    private CountDownTimer countDown = null;
    private boolean timerFinished = false;
    private int roundToShow = 0;
    private int numberOfQuestions;
    private int tournamentId;
    /**
     * Clock frame drawables; their count sets how many animation frames the countdown steps
     * through. onResume loads it, and createTimer reads it.
     */
    private TypedArray clockRes;
    /**
     * Total answer time of the current question in milliseconds. createTimer uses it for the frame
     * interval and the starting frame, and a time-up answer reports it as seconds.
     */
    private int realGameTime = 0;

    /**
     * Keys are a colour plus a box number, e.g. "green3". Odd boxes use the left-side drawables
     * and even boxes the right-side ones.
     */
    private Map<String, Integer> colorFrame = new HashMap<String, Integer>();
    /**
     * Maps the 1-based answer number to the clickable row layout ID; colorBox maps the same
     * numbers to the image view ID that shows the box colour.
     */
    private SparseIntArray answerBox = new SparseIntArray();
    private SparseIntArray colorBox = new SparseIntArray();
    private WeakHandler topicSplashHandler = null;
    /**
     * The answer number sent when time runs out; it lies outside 1..4, so no box is painted red
     * for it.
     */
    int answerTimeUp = 5;

    private JSONObject questionsToShow;
    private ViewCache viewCache = new ViewCache(this);
    private int round;

    /**
     * nanoTime stamps taken when a question is shown and when a box is tapped; their difference
     * becomes the answer time sent to the server.
     */
    private long timeStarted;
    private long timeFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tournament_question);
        weakActivity = new WeakReference<>(this);

        // Resets the shared flags; countDownTimeLeft is static and could still hold a value from
        // an earlier instance of this screen.
        callInProgress = false;
        currentTimeOnPause = -1;
        countDownTimeLeft = -1;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        aSyncKilled = false;
        Tools.fixTopLayout(findViewById(R.id.topLayout), null, null, weakActivity.get().getClass().getSimpleName());

        getAnswerBox();
        getColorBox();
        getColorRessources();

        // Marks a game as running, and notifications are dismissed; onDestroy reverses both steps.
        LocalStorage.setGameRunning(true);

        // dismiss all Notifications
        dismissAllNotifications(weakActivity.get());

        // The extras arrive as strings and are parsed to int; a missing or non-numeric extra
        // throws here.
        round = Integer.parseInt(getIntent().getExtras().getString("round"));
        tournamentId = Integer.parseInt(getIntent().getExtras().getString("tournamentId"));
        numberOfQuestions = Integer.parseInt(getIntent().getExtras().getString("numberOfQuestions"));
        this.doAfterSetContentView();
        // First question fetch; the reply comes back through onTaskCompleted as
        // ASYNC_GET_TOURNAMENT_QUESTION.
        new AsyncApiCall(ASYNC_GET_TOURNAMENT_QUESTION, this, true).execute(new String[]{WebApi.get1TournamentQuestion(tournamentId, round)});

    }


    /**
     * Blanks the question and answers, puts all four boxes back to white and unpressed, and makes
     * the rows clickable and enabled again. It is skipped entirely while aSyncKilled is set.
     */
    private void clearGame() {
        if (aSyncKilled) return;

        viewCache.findTextViewById(R.id.question).setText("");

        TextView tvAnswer1 = viewCache.findTextViewById(R.id.answer_1_text);
        TextView tvAnswer2 = viewCache.findTextViewById(R.id.answer_2_text);
        TextView tvAnswer3 = viewCache.findTextViewById(R.id.answer_3_text);
        TextView tvAnswer4 = viewCache.findTextViewById(R.id.answer_4_text);

        tvAnswer1.setText("");
        tvAnswer2.setText("");
        tvAnswer3.setText("");
        tvAnswer4.setText("");

        ImageView answerBox1 = viewCache.findImageViewById(R.id.answer_1_box);
        ImageView answerBox2 = viewCache.findImageViewById(R.id.answer_2_box);
        ImageView answerBox3 = viewCache.findImageViewById(R.id.answer_3_box);
        ImageView answerBox4 = viewCache.findImageViewById(R.id.answer_4_box);

        //set back to white state
        answerBox1.setImageResource(R.drawable.ss8_box_answer_left_white_state);
        answerBox2.setImageResource(R.drawable.ss8_box_answer_right_white_state);
        answerBox3.setImageResource(R.drawable.ss8_box_answer_left_white_state);
        answerBox4.setImageResource(R.drawable.ss8_box_answer_right_white_state);

        // finality that its back to unpressed again
        answerBox1.setPressed(false);
        answerBox2.setPressed(false);
        answerBox3.setPressed(false);
        answerBox4.setPressed(false);

        RelativeLayout rl;
        // Runs from 1 to 4 because the answerBox keys are 1-based.
        for (int count = 1; count < 5; count++) {
            rl = viewCache.findRelativeLayoutById(answerBox.get(count));
            rl.setClickable(true);
            rl.setEnabled(true);
        }

        viewCache.findTextViewById(R.id.clock_username).setText("");
    }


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

    private void getColorBox() {
        colorBox.put(1, R.id.answer_1_box);
        colorBox.put(2, R.id.answer_2_box);
        colorBox.put(3, R.id.answer_3_box);
        colorBox.put(4, R.id.answer_4_box);
    }

    //get Relativelayouts
    private void getAnswerBox() {
        answerBox.put(1, R.id.answer_1);
        answerBox.put(2, R.id.answer_2);
        answerBox.put(3, R.id.answer_3);
        answerBox.put(4, R.id.answer_4);
    }

    @Override
    public void onTaskCompleted(int taskID, String response) {
        Context currentContext = (new WeakReference<Context>(this)).get();
        JSONObject resultObj = WebInterface.validateJSON(currentContext, response);

        if (taskID == ASYNC_GET_TOURNAMENT_QUESTION) { // fetching a question
            int success = resultObj.optInt("success", 0);
            if (success == 1) {
                // The answer area is hidden while the previous question is cleared and shown again
                // before the new texts are filled in.
                hideAnswerBox();
                timeStarted = System.nanoTime();
                clearGame();
                showAnswerBox();
                try {
                    JSONObject questionInfo = resultObj.getJSONObject("questionInfo");
                    // The round number is taken from the server reply and is later sent back with
                    // the answer and shown as the question number.
                    round = questionInfo.optInt("round", 0);
                    String question = questionInfo.optString("questionStr");

                    String answer1 = questionInfo.optString("answer1str");
                    String answer2 = questionInfo.optString("answer2str");
                    String answer3 = questionInfo.optString("answer3str");
                    String answer4 = questionInfo.optString("answer4str");
                    // secondsToAnswer is in seconds and is converted to milliseconds, e.g. 20
                    // becomes 20000. realGameTime must be set before createTimer, which divides by
                    // it.
                    realGameTime = questionInfo.optInt("secondsToAnswer", DEFAULT_GAME_TIME / 1000);
                    realGameTime = realGameTime * 1000;
                    createTimer(realGameTime);

                    final TextView qNo = viewCache.findTextViewById(R.id.questionNumber);
                    final TextView q = viewCache.findTextViewById(R.id.question);
                    final TextView a1 = viewCache.findTextViewById(R.id.answer_1_text);
                    final TextView a2 = viewCache.findTextViewById(R.id.answer_2_text);
                    final TextView a3 = viewCache.findTextViewById(R.id.answer_3_text);
                    final TextView a4 = viewCache.findTextViewById(R.id.answer_4_text);

                    question = question.trim();
                    answer1 = answer1.trim();
                    answer2 = answer2.trim();
                    answer3 = answer3.trim();
                    answer4 = answer4.trim();
                    q.setText("" + question);
                    a1.setText("" + answer1);
                    a2.setText("" + answer2);
                    a3.setText("" + answer3);
                    a4.setText("" + answer4);


                    Typeface tf = Fonts.returnFont(weakActivity.get(), "fonts/segoeuib.ttf");
                    a1.setTypeface(tf);
                    a2.setTypeface(tf);
                    a3.setTypeface(tf);
                    a4.setTypeface(tf);
                    q.setTypeface(tf);
                    qNo.setTypeface(tf);

                    // Shows progress such as "3/10" for round 3 of 10 questions.
                    qNo.setText(round + "/" + numberOfQuestions);

                    // Each row is tagged with a map holding its 1-based id, which the click
                    // listener reads back to know which box was tapped.
                    for (int index = 0; index < 4; index++) {
                        Map<String, String> answer = new HashMap<String, String>();
                        answer.put("id", String.valueOf(index + 1));

                        RelativeLayout rowLayout = viewCache.findRelativeLayoutById(answerBox.get(index + 1));

                        rowLayout.setTag(answer);
                        rowLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Elapsed time in nanoseconds since the question was shown; e.g.
                                // 4.5e9 ns is sent as 4.5 seconds.
                                timeFinished = System.nanoTime();
                                double timeBetweenClicks = (double) timeFinished - (double) timeStarted;

                                // Stops the clock and sets countDownTimeLeft to -1 so neither
                                // onResume nor the end of a call restarts it. The rows are then
                                // disabled so only one answer is sent.
                                cancelTimer();
                                countDownTimeLeft = -1;
                                disableClickOfButtons();
                                Sounds.selectAnswerButtonClick();

                                @SuppressWarnings("unchecked")
                                Map<String, String> map = (Map<String, String>) (v.getTag());
                                L.debug("JalsaVan", map.toString());
                                String ID = map.get("id");
                                ImageView iv = viewCache.findImageViewById(colorBox.get(Integer.parseInt(ID)));

                                // Yellow marks the chosen box until the server's reply turns it
                                // green or red.
                                int drawResource = colorFrame.get("yellow" + ID);
                                iv.setImageResource(drawResource);

                                userAnswer = Integer.parseInt(ID);

                                new AsyncApiCall(ASYNC_SEND_TOURNAMENT_ANSWER, TournamentQuestion.this, true).
                                        execute(new String[]{
                                                WebApi.send1TournamentAnswer(tournamentId, round, userAnswer, timeBetweenClicks / 1000000000.0)
                                        });
                            }
                        });

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (taskID == ASYNC_SEND_TOURNAMENT_ANSWER) {

            int success = resultObj.optInt("success", 0);
            if (success == 1) {
                // A noCorrectAnswer of 0 (also the default when it is missing) leaves every box
                // colour unchanged.
                final int noCorrectAnswer = resultObj.optInt("noCorrectAnswer", 0);
                long delay = resultObj.optLong("delay");
                final int nextRound = resultObj.optInt("nextRound", -1);

                if (noCorrectAnswer != 0) {
                    if (noCorrectAnswer == userAnswer) {
                        Sounds.correctAnswerButtonClick();
                        if (userAnswer > 0 && userAnswer < 5) {
                            ImageView iv = viewCache.findImageViewById(colorBox.get(userAnswer));
                            if (iv != null) {
                                int drawResource = colorFrame.get("green" + userAnswer);
                                iv.setImageResource(drawResource);
                            }
                        }
                    } else {
                        // After a time-up, the time-up sound has already played, so the
                        // wrong-answer sound is skipped and the flag is cleared for the next
                        // question.
                        if (timerFinished) {
                            timerFinished = false;
                        } else {
                            Sounds.wrongAnswerButtonClick();
                        }
                        // The chosen box is painted red only for answers 1 to 4; a time-up answer
                        // (5) paints none, and only the correct box turns green.
                        if (userAnswer > 0 && userAnswer < 5) {
                            ImageView iv = viewCache.findImageViewById(colorBox.get(userAnswer));
                            if (iv != null) {
                                int drawResource = colorFrame.get("red" + userAnswer);
                                iv.setImageResource(drawResource);
                            }
                        }
                        if (noCorrectAnswer > 0 && noCorrectAnswer < 5) {
                            ImageView iv = viewCache.findImageViewById(colorBox.get(noCorrectAnswer));
                            if (iv != null) {
                                int drawResource = colorFrame.get("green" + noCorrectAnswer);
                                iv.setImageResource(drawResource);
                            }
                        }
                    }
                }
                // nextRound -1 ends the tournament. Otherwise the next question is fetched after
                // the server's delay in milliseconds, which is 0 when the field is missing. The
                // isDestroyed check stops a fetch for a screen that has already closed.
                if (nextRound != -1) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (!isDestroyed())
                            new AsyncApiCall(ASYNC_GET_TOURNAMENT_QUESTION, TournamentQuestion.this, true).execute(new String[]{WebApi.get1TournamentQuestion(tournamentId, nextRound)});
                        }
                    }, delay);
                } else {
                    // Opens the results screen for this tournament and finishes this one, so the
                    // back button does not return to the last question.
                    Intent intent = new Intent(this, TournamentResults.class);
                    intent.putExtra("tournamentId", String.valueOf(tournamentId));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
                    finish();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        L.debug("onDestroy");
        // Cancels the clock so its onFinish cannot send a time-up answer after the screen is gone.
        aSyncKilled = true;
        callInProgress = false;
        cancelTimer();
        LocalStorage.setGameRunning(false);
        reloadAllNotifications(weakActivity.get());
        viewCache.destroy();
        Tools.unbindDrawables(this.findViewById(R.id.ss8_root));
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onStart() { // connect to Google Analytics
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // onStart clears aSyncKilled and onStop sets it, so clearGame runs only while the screen
        // is visible.
        aSyncKilled = false;
    }

    @Override
    protected void onStop() { // disconnect from Google Analytics
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        aSyncKilled = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        aSyncKilled = true;
        if (topicSplashHandler != null) {
            topicSplashHandler.removeCallbacksAndMessages(null);
        }
        // The pause time is recorded only if the clock was running, so onResume can subtract the
        // time spent away.
        if (countDownRunning) {
            currentTimeOnPause = System.currentTimeMillis();
        }
        // On these old versions the clock frames are released here; on newer ones onResume
        // releases the old array before loading a new one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            clockRes.recycle();
            clockRes = null;
        }
        // The clock is cancelled, but countDownTimeLeft keeps its last tick value for onResume.
        cancelTimer();

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        L.debug("onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        aSyncKilled = false;
        weakActivity = new WeakReference<>(this);
        // Releases any earlier frame array before obtaining a fresh one, so createTimer always
        // reads a loaded array.
        if (clockRes != null) {
            clockRes.recycle();
        }
        clockRes = getResources().obtainTypedArray(R.array.dynamic_clock);
        aSyncKilled = false;

        L.debug("onResume");
        L.toast(getApplicationContext(), "onResume time left:" + countDownTimeLeft);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Restarts the clock only if there was time left and no ringing call holds it.
        if (countDownTimeLeft > -1 && !callInProgress) {

            long sleepTime = System.currentTimeMillis() - currentTimeOnPause;
            L.debug("JalsaVan", "Sleep was " + String.valueOf(TimeUnit.MILLISECONDS.toSeconds(sleepTime)) + " sec " + sleepTime);

            // E.g. 9000 ms left and 4000 ms away gives a restart with 5000 ms.
            long millisTime = countDownTimeLeft - sleepTime;
            if (millisTime <= 0) {
                millisTime = CLOCK_TICK_MILLIS * 2;
            }
            createTimer(millisTime);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only below Eclair is a first back-key press routed to onBackPressed; the event is passed
        // to the superclass in every case.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        String lang = LocalStorage.getLocale();
        // Wraps the base context with the stored language so this screen's resources use that
        // locale.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, new Locale(lang)));
    }

    /**
     * Steps the clock image through the frames. animationTick is the next frame index and
     * animationExist is the frame count; callbacks do nothing once cancelTimer has cleared
     * countDownRunning.
     */
    public class ClockTimer extends CountDownTimer {
        int animationTick = 0;
        int animationExist = 0;

        public ClockTimer(long millisInFuture, long countDownInterval, int animationTick, int animationExist) {
            super(millisInFuture, countDownInterval);
            this.animationTick = animationTick;
            this.animationExist = animationExist;
            ImageView iv = viewCache.findImageViewById(R.id.clock);
            // The clock starts by showing frame 0.
            iv.setImageResource(getClockRessources(0));
        }

        @Override
        public void onFinish() {
            if (countDownRunning) {
                ImageView iv = viewCache.findImageViewById(R.id.clock);
                // Shows the last frame and triggers the time-up answer.
                iv.setImageResource(getClockRessources(animationExist - 1));
                L.debug("ClockTimer finish");
                onTimerFinished();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (countDownRunning) {
                // Records the time left so a pause or a call can resume from it. The frame index
                // is clamped to the last frame so it never runs past the array.
                countDownTimeLeft = millisUntilFinished;
                if (animationTick >= animationExist - 1) {
                    animationTick = animationExist - 1;
                }
                L.debug("millisUntilFinished:" + millisUntilFinished + ", animationTick:" + animationTick);
                ImageView iv = viewCache.findImageViewById(R.id.clock);
                iv.setImageResource(getClockRessources(animationTick));
                animationTick++;
            }
        }
    }

    /**
     * Starts a fresh countdown of millis ms and cancels any earlier one first.
     */
    private void createTimer(long millis) {
        cancelTimer();
        int clockAnimations = clockRes.length();
        L.debug("TimerDebug", "clockAnimations:" + clockAnimations);
        L.debug("TimerDebug", "realGameTime:" + realGameTime);
        L.debug("TimerDebug", "millis:" + millis);
        L.debug("TimerDebug", "realGameTime / millis:" + (double) (realGameTime) / (double) millis);
        L.debug("TimerDebug", "clockAnimations / (realGameTime / millis):" + (double) clockAnimations / ((double) realGameTime / (double) millis));
        // Picks the starting frame so the clock shows the share of time already used. E.g. 12
        // frames, realGameTime 18000: millis 18000 gives ceil(12 - 12) = 0, and millis 9000 gives
        // ceil(12 - 6) = 6, halfway.
        int clockTicksStart = (int) java.lang.Math.ceil(clockAnimations - clockAnimations / ((double) realGameTime / (double) millis));
        L.debug("TimerDebug", "clockTicksStart:" + clockTicksStart);
        // Integer division gives one frame per interval, e.g. 18000 / 12 = 1500 ms, whatever the
        // remaining time.
        long clockInterval = realGameTime / clockAnimations;
        L.debug("TimerDebug", "millis:" + millis + ", countDownInterval:" + clockInterval + ", clockTicksStart:" + clockTicksStart + ", clockAnimations:" + clockAnimations);
        countDown = new ClockTimer(millis, clockInterval, clockTicksStart, clockAnimations);
        countDown.start();
        // Set right after start; ClockTimer ignores its callbacks while this is false.
        countDownRunning = true;
    }

    private void cancelTimer() {
        // The flag is cleared first so the timer's callbacks stop acting. When no timer exists,
        // only the flag changes.
        countDownRunning = false;
        if (countDown != null) {
            L.debug("cancelTimer");
            countDown.cancel();
            countDown = null;
        }
    }

    private int getClockRessources(int index) {
        // Returns 0 when the index has no resource ID.
        return clockRes.getResourceId(index, 0);
    }

    /**
     * Time-up path: clicks are disabled and countDownTimeLeft is cleared so nothing restarts the
     * clock. timerFinished is set so the reply does not also play the wrong-answer sound.
     */
    private void onTimerFinished() { //TimeUp
        L.debug("JalsaVan", "countdown finished! " + String.valueOf(roundToShow));
        disableClickOfButtons();
        countDownTimeLeft = -1;
        //Send the TimeUp to the API, get correct Answer
        Sounds.timeUp();
        timerFinished = true;

        userAnswer = answerTimeUp; // no users answer is a 5;
        // Sends answer 5 with the full answer time in seconds, e.g. 18000 / 1000.0 = 18.0.
        new AsyncApiCall(ASYNC_SEND_TOURNAMENT_ANSWER, this, true).execute(new String[]{WebApi.send1TournamentAnswer(tournamentId, round, userAnswer, realGameTime / 1000.0)});
    }

    /**
     * Only clickability is removed; clearGame restores both clickable and enabled for the next
     * question.
     */
    private void disableClickOfButtons() {
        RelativeLayout rl;
        for (int count = 1; count < 5; count++) {
            rl = viewCache.findRelativeLayoutById(answerBox.get(count));
            if (rl != null) {
                rl.setClickable(false);
            }
        }
    }

    private void dismissAllNotifications(Context mContext) {
        // A new receiver instance is created just to call its dismiss helper;
        // reloadAllNotifications below does the same for reloading.
        PushBroadcastReceiver pushReceiver = new PushBroadcastReceiver();
        pushReceiver.dismissAllNotifications(mContext);
    }

    public void reloadAllNotifications(Context mContext) {
        PushBroadcastReceiver pushReceiver = new PushBroadcastReceiver();
        pushReceiver.reloadAllNotifications(mContext);
    }

    //Telephone listener class contains callback methods that we want to execute when the call state changes.
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing cancels the clock, while countDownTimeLeft keeps the last tick value for
            // when the call ends.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // incoming call
                // pause Timer
                L.toast(getApplicationContext(), "ringing time left:" + countDownTimeLeft);
                cancelTimer();
                callInProgress = true;
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // A call was previously ongoing and has now ended.
                // Resume Timer

                L.toast(getApplicationContext(), "idle time left:" + countDownTimeLeft);
                // The clock restarts from the last tick value only if a ringing state came first;
                // the time spent on the call is not subtracted.
                if (callInProgress && countDownTimeLeft > -1) {
                    createTimer(countDownTimeLeft);
                }
                callInProgress = false;
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // A call is active
                L.toast(getApplicationContext(), "off hook");
                // An active call stops the clock and sets aSyncKilled, but callInProgress is not
                // set here. A call that reaches this state without ringing first therefore does
                // not restart the clock when it goes idle.
                cancelTimer();
                aSyncKilled = true;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Makes the answer area visible again after hideAnswerBox.
     */
    private void showAnswerBox() {
        RelativeLayout rl = viewCache.findRelativeLayoutById(R.id.answerBox);
        rl.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the answer area and blanks the question text.
     */
    private void hideAnswerBox() {
        RelativeLayout rl = viewCache.findRelativeLayoutById(R.id.answerBox);
        rl.setVisibility(View.GONE);

        TextView questionText = viewCache.findTextViewById(R.id.question);
        questionText.setText("");
    }

	/**
	 * The three-argument form of the callback interface does nothing here; both tasks are handled
	 * by the two-argument onTaskCompleted.
	 */
	@Override
	public void onTaskCompleted(int taskID, Bundle resultData, String response) {
	}
}
