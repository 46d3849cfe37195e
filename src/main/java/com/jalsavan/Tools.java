/*
 * Static helpers shared by the app's screens: deep-link handling, navigation between activities,
 * top-bar and social-bar setup, list-height sizing, bitmap scaling, keyboard control, toasts and
 * logout. Most navigation helpers start the target activity, set a slide-in-right (forward) or
 * slide-in-left (back) transition, and finish the caller, so each screen replaces the previous one
 * rather than stacking on it. handleDeepLink ties several pieces together: it reconciles group
 * membership through Cache, WebInterface and LocalStorage, reports the click asynchronously, then
 * hands off to one of the navigation helpers. Shared state lives in LocalStorage, which holds the
 * active group, the pro flag, the tournament mode and cached list heights. scalePic and scalePic2
 * are instance methods and need a Tools object; every other member is static.
 */
package com.jalsavan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.freshchat.consumer.sdk.Freshchat;
import com.onesignal.OneSignal;
import com.jalsavan.dbutil.DB_Questions;
import com.jalsavan.util.CustomAlertDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppression covers the deprecated platform calls used below, such as Display.getWidth,
 * Resources.getDrawable(int), BitmapFactory.Options.inPurgeable and android.hardware.Camera.
 */
@SuppressWarnings("deprecation")
public class Tools {

    /**
     * Avatar gender identifiers, exposed for other classes to compare against.
     */
    public static String AVATAR_MALE = "male";
    public static String AVATAR_FEMALE = "female";

    /**
     * Action identifiers that tell a new player apart from one signing in to an existing account.
     */
    public static final String ACTION_NEW_PLAYER = "new_player";
    public static final String ACTION_EXISTING_ACCOUNT = "existing_player";
    /**
     * Account-type values; USER_FB is sent as the "type" extra by startUsernameActivityForFb.
     */
    public static String USER_FB = "fb";
    public static String USER_EMAIL = "email";
    /**
     * Base of the tweet-intent link; fixSocialLayout appends the tweet text under the query
     * parameter named by TWITTER_TWEET_TEXT_PARAMETER.
     */
    private static String TWITTER_TWEET_URL = "https://twitter.com/intent/tweet";
    private static String TWITTER_TWEET_TEXT_PARAMETER = "text";

    /**
     * Builds a fade animation but does not start it; the caller attaches it to a view. With
     * REVERSE mode and 140 repeats it runs 141 one-second passes that alternate fading out and
     * back in. The listener toggles the two buttons at the start, on each repeat and at the end,
     * so the second button is only active while the animation is running.
     */
    public static Animation getButtonGlowAnimation(final ImageView button1, final ImageView button2){
        // glow button
        Animation a = new AlphaAnimation(5.00f, 0.00f); // Change alpha from fully visible to invisible
        a.setDuration(1000);                // duration - one second
        a.setInterpolator(new LinearInterpolator());        // constant rate
        a.setRepeatCount(140);               // Repeat animation 140 times
        a.setRepeatMode(Animation.REVERSE);   // Reverse animation at the end so the button will fade back in
        final ImageView button1m = button1;
        final ImageView button2m = button2;

        // animation End Listener
        a.setAnimationListener(new Animation.AnimationListener() {

            // At the start both buttons become clickable, so either one can be tapped during the
            // glow.
            @Override
            public void onAnimationStart(Animation animation) {
                button1.setClickable(true);
                button2m.setClickable(true);
            }

            // On each repeat the first button is shown again and the second button's pressed state
            // is cleared, which drops any pressed look left over from a tap.
            @Override
            public void onAnimationRepeat(Animation animation) {
                button1m.setVisibility(View.VISIBLE);
                button2m.setPressed(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // When the animation ends, the second button loses its bitmap, is removed from the
                // layout and stops taking clicks, leaving only the first button visible and
                // clickable.
                button2m.setImageBitmap(null);
                button2m.setVisibility(View.GONE);
                button2m.setClickable(false);

                button1m.setVisibility(View.VISIBLE);
                button1m.setClickable(true);
            }
        });

        return a;
    }

    /**
     * Turns each backslash-apostrophe pair into a plain apostrophe; for example, It\'s becomes
     * It's. The Java literal "\\'" is exactly those two characters. A null sentence throws.
     */
    public static String removeSlash(String sentence){
        return sentence.replace("\\'","'");

    }

    /**
     * Acts on an incoming deep link only when it is well formed and matches the current backend
     * language. It first makes sure the linked group is the active one, joining it if needed, then
     * reports the click through cid and opens the screen named by page. Every parameter must be
     * non-null, because each one is lower-cased first. ctx must be an Activity that also
     * implements AsyncApiCallOnTaskCompleted, or the casts below throw.
     */
    public static void handleDeepLink(Context ctx, String lang, String page, String gid, String tid, String cid){

        //make link parameters case insensitive
        lang = lang.toLowerCase();
        page = page.toLowerCase();
        gid = gid.toLowerCase();
        tid = tid.toLowerCase();
        cid = cid.toLowerCase();
        // Guard: lang, page and cid must be non-empty and gid must be all digits, otherwise
        // nothing happens at all; tid is checked only for the tournamentinfo page.
        if (!lang.isEmpty() && !page.isEmpty() && gid.matches("\\d+") && !cid.isEmpty()){

            // A link made for another language is ignored entirely; no group change and no click
            // report happen.
            if (lang.equals(LocalStorage.getLanguageForBackend())){
                // gid is known to be digits here, but a digit string beyond int range still makes
                // parseInt throw NumberFormatException.
                int linkGroupId = Integer.parseInt(gid);

                LinkedHashMap<Integer, String> cachedGroupsOrder = Cache.retrieveGroups();
                List<Integer> cachedIdsOrder = new ArrayList<Integer>(cachedGroupsOrder.keySet());
                Boolean isUserMember = false;

                // Scans the cached group ids for the linked group; a match marks the user as
                // already a member.
                for (int i = 0; i < cachedIdsOrder.size(); i++) {
                    int cachedGroupId = cachedIdsOrder.get(i);

                    if (cachedGroupId == linkGroupId){
                        isUserMember = true;
                    }
                }

                if (!isUserMember){
                    // Not a member: join the group on the server, then reload the group list so
                    // the server's choice of active group becomes known.
                    WebInterface.executeWeb(WebApi.joinGroup(linkGroupId));
                    //reload my groups to get the active group

                    JSONObject jsonObject = WebInterface.executeWeb(WebApi.getMyGroups());
                    L.debug("active group " + jsonObject.toString());

                    // The fresh group list is cached and turned into categories before the active
                    // group is stored, so later screens read a group list that already contains
                    // the joined group.
                    Cache.cacheGroups(jsonObject.optJSONArray("groups"));
                    Categories.createCategories(jsonObject.optJSONArray("groups"), false, ctx);

                    // The server's groupIdActive decides the active group; if the field is absent,
                    // 0 is stored.
                    int newActiveGroup = jsonObject.optInt("groupIdActive", 0);
                    LocalStorage.setActiveGroup(newActiveGroup);
                } else {

                    // Already a member: the linked group becomes active directly, with no server
                    // calls.
                    LocalStorage.setActiveGroup(linkGroupId);
                }

                // The click is reported asynchronously under request code 98, with ctx receiving
                // the completion callback. This happens for every accepted link, even when page
                // matches none of the screens below.
                AsyncApiCall deepLinkClickCall = new AsyncApiCall(98, (AsyncApiCallOnTaskCompleted) ctx, true);
                String deepLink = WebApi.handleDeepLinkClick(cid);
                deepLinkClickCall.execute(deepLink);

                // Dispatch on the lower-cased page value; an unknown page leaves the user on the
                // current screen. The tournamentinfo branch also requires tid to be all digits,
                // because startTournamentInfoActivity parses it as an int.
                if (page.equals("ss10")) {
                    // Settings
                    startSettingsActivity((Activity) ctx);
                } else if (page.equals("ssprofile")) {
                    // User Profile
                    Bundle b = new Bundle();
                    b.putString("username", LocalStorage.getUsername());
                    b.putString("gameId", "0");
                    b.putString("returnTo", ActivityLoader.ss10);
                    ActivityLoader.load((Activity) ctx, ActivityLoader.ss16, b);
                } else if (page.equals("ssgroups")) {
                    // Groups
                    startManageGroupsActivity((Activity) ctx);
                } else if (page.equals("ss14")) {
                    // Suggest question
                    startOwnQuestionActivity((Activity) ctx);
                } else if (page.equals("sshelpshift")) {
                    // HelpShift
                    String isPro = LocalStorage.getIsProUser() == 1 ? "pro" : "nonpro";
                    String[] providedTags = new String[]{isPro};

                    HashMap<String, Object> metaData = new HashMap<String, Object>();
                    metaData.put("isPro", LocalStorage.getIsProUser() );
                    metaData.put("gender", LocalStorage.getGender() );
                    metaData.put("type", LocalStorage.getType() );
                    metaData.put("enabledSound", LocalStorage.getEnabledSound() ? "enabled" : "disabled" );
                    metaData.put("enabledNotifications", LocalStorage.getEnabledNotifications() ? "enabled" : "disabled" );
                } else if (page.equals("ss12")) {
                    // Shop
                    startIABActivity((Activity) ctx, "");
                }else if (page.equals("ss11alltime")) {
                    // Statistics - All Time
                    startStatisticsActivity((Activity) ctx, "allTime");
                }else if (page.equals("ss11day")) {
                    // Statistics - Daily
                    startStatisticsActivity((Activity) ctx, "daily");
                }else if (page.equals("ss11week")) {
                    // Statistics - Weekly
                    startStatisticsActivity((Activity) ctx, "week");
                }else if (page.equals("ss11questions")) {
                    // Statistics - Question
                    startStatisticsActivity((Activity) ctx, "questions");
                }else if (page.equals("ss11categories")) {
                    // Statistics - Categories
                    startStatisticsActivity((Activity) ctx, "categories");
                }else if (page.equals("ss11opponents")) {
                    // Statistics - Opponent
                    startStatisticsActivity((Activity) ctx, "opponents");
                }else if (page.equals("ss11challenges")) {
                    // Statistics - Challenges
                    startStatisticsActivity((Activity) ctx, "challenges");
                }else if (page.equals("ss3")) {
                    // Games
                    startGamesActivity((Activity) ctx);
                }else if (page.equals("ss4")) {
                    // New Game
                    startNewGameActivity((Activity) ctx);
                }else if (page.equals("sschat")) {
                    // Chat
                    startNewChatPartnersActivity((Activity) ctx);
                }else if (page.equals("tournamentlist")) {
                    // Tournament List
                    startTournamentsListActivity((Activity) ctx);
                }else if (page.equals("tournamentinfo") && tid.matches("\\d+")) {
                    // Tournament Info
                    startTournamentInfoActivity((Activity) ctx, tid);
                }

            }
        }
    }

    /**
     * Shows the username in txt and returns the same TextView for chaining. Before Ice Cream
     * Sandwich it also adds a one-pixel offset shadow.
     */
    public static TextView fixUsernameForTextView(TextView txt, String username){
        txt.setText(username);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            txt.setShadowLayer(0, 1, 1, android.R.color.black);
        }
        // Names longer than 12 characters are cut to 12 and given an ellipsis at 16sp; for
        // example, abcdefghijklmno (15 chars) shows as abcdefghijkl...
        if (username.length() > 12){
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            txt.setText(username.substring(0,12) + "...");
        }

        return txt;
    }

    /**
     * Copies Facebook profile fields from jsonData into extras for the username screen, then
     * replaces the current activity. Missing fields become empty strings. The password is always
     * empty because this is a Facebook sign-up.
     */
    public static void startUsernameActivityForFb(Activity activity, JSONObject jsonData, String fBuserAccessToken ){

        Intent intent = new Intent(activity.getApplicationContext(), SS2UsernameActivity.class);

        String ageRange = jsonData.optString("age_range");
        L.debug("ageRange:" + ageRange);

        JSONObject ageRangeJson;
        String ageRangeMin = "";
        String ageRangeMax = "";
        try {
            // age_range is read as a string and parsed again as JSON. If it is absent, optString
            // gives an empty string, the parse throws, the exception is caught, and min and max
            // stay empty.
            ageRangeJson = new JSONObject(ageRange);
            ageRangeMin = ageRangeJson.optString("min", "");
            ageRangeMax = ageRangeJson.optString("max", "");
            L.debug("ageRange:"+ageRangeMin+" "+ageRangeMax);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // fb user
        intent.putExtra("type", Tools.USER_FB);
        intent.putExtra("username",jsonData.optString("username", ""));
        intent.putExtra("gender", jsonData.optString("gender", ""));
        intent.putExtra("email", jsonData.optString("email", ""));
        intent.putExtra("fbname", jsonData.optString("name", ""));
        intent.putExtra("password", "");
        intent.putExtra("fbid", jsonData.optString("id", ""));
        intent.putExtra("fullname", jsonData.optString("name", ""));
        // optString already returns a String, so the timezone is passed through unchanged, or as
        // empty when missing.
        intent.putExtra("timezone", String.valueOf(jsonData.optString("timezone", "")));
        intent.putExtra("locale", jsonData.optString("locale", ""));
        intent.putExtra("ageRangeMin", ageRangeMin);
        intent.putExtra("ageRangeMax", ageRangeMax);
        intent.putExtra("fBuserAccessToken", fBuserAccessToken);

        // The username screen replaces this one; finish means back navigation will not return
        // here.
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
        activity.finish();
    }

    public static void startNewGameActivity(Activity activity){
        activity.startActivity(new Intent(activity.getApplicationContext(), SS4NewGameActivity.class));
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
        activity.finish();
    }

    public static void startNewChatPartnersActivity(Activity activity){
        activity.startActivity(new Intent(activity.getApplicationContext(), SS15ChatPartnerActivity.class));
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
        activity.finish();
    }

    /**
     * Back navigation to the chat partner list; it differs from the forward version only in using
     * the slide-in-left transition.
     */
    public static void goBackNewChatPartnersActivity(Activity activity){
        activity.startActivity(new Intent(activity.getApplicationContext(), SS15ChatPartnerActivity.class));
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
        activity.finish();
    }

    /**
     * Here finish runs before overridePendingTransition. Both calls come after startActivity, so
     * the transition still applies to the switch.
     */
    public static void goBackNewGameActivity(Activity activity){
        activity.startActivity(new Intent(activity.getApplicationContext(), SS4NewGameActivity.class));
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
    }

    public static void startSettingsActivity(Activity activity){
        activity.startActivity(new Intent(activity.getApplicationContext(), SS10SettingsActivity.class));
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
    }

    /**
     * specificPage is added only when page is non-empty; deep links use it to open one statistics
     * tab (allTime, daily, week, questions, categories, opponents, challenges).
     */
    public static void startStatisticsActivity(Activity activity, String page) {
        Intent intent = new Intent(activity.getApplicationContext(), SS11StatisticActivity.class);
        if (!page.isEmpty()) {
            intent.putExtra("specificPage", page);
        }
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
    }

    public static void goBackStatisticsActivity(Activity activity){
        activity.startActivity(new Intent(activity.getApplicationContext(), SS11StatisticActivity.class));
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
    }

    /**
     * reload is passed as a boolean extra alongside the game id, for the running-game screen to
     * read.
     */
    public static void startGameActivity(Activity activity, String gameId, boolean reload){
        Intent intent = new Intent(activity.getApplicationContext(), SS6RunningGameActivity.class);
        intent.putExtra("gameId", gameId);
        intent.putExtra("reload", reload);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
    }

    // SS5FacebookFriendsActivity
    public static void startFacebookFriendsActivity(Activity activity) {
        activity.startActivity(new Intent(activity.getApplicationContext(), SS5FacebookFriendsActivity.class));
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
        activity.finish();
    }

    /**
     * Besides the chat data, it carries returnTo and returnToProfile so the chat screen knows
     * where its back navigation should go.
     */
    public static void startChatActivity(Activity activity, String opponentUsername, String gameId, String returnTo, String returnToProfile, String gender, String opponentProfilePic){
        Intent intent = new Intent(activity.getApplicationContext(), SS9ChatActivity.class);
        intent.putExtra("opponentUsername", opponentUsername);
        intent.putExtra("gender", gender);
        intent.putExtra("gameId", gameId);
        intent.putExtra("returnTo", returnTo);
        intent.putExtra("opponentProfilePic", opponentProfilePic);
        intent.putExtra("returnToProfile", returnToProfile);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
        activity.finish();
    }

    /**
     * Opens a profile without a returnTo extra; goBackProfileActivity below is the variant that
     * supplies one.
     */
    public static void startProfileActivity(Activity activity, String opponentUsername, String gameId){
        Intent intent = new Intent(activity.getApplicationContext(), SS16ProfilesActivity.class);
        intent.putExtra("username", opponentUsername);
        intent.putExtra("gameId", gameId);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
        activity.finish();
    }

    /**
     * Same extras as startProfileActivity plus returnTo, with the backward slide transition.
     */
    public static void goBackProfileActivity(Activity activity, String opponentUsername, String gameId, String returnTo){
        Intent intent = new Intent(activity.getApplicationContext(), SS16ProfilesActivity.class);
        intent.putExtra("username", opponentUsername);
        intent.putExtra("gameId", gameId);
        intent.putExtra("returnTo", returnTo);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
        activity.finish();
    }

    public static void goBackGameActivity(Activity activity, String gameId){
        Intent intent = new Intent(activity.getApplicationContext(), SS6RunningGameActivity.class);
        intent.putExtra("gameId", gameId);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
    }

    /**
     * returnTo names the screen the shop should go back to. displayNoProAlert passes its classFrom
     * value here, and the deep-link handler passes an empty string.
     */
    public static void startIABActivity(Activity activity, String returnTo){
        Intent intent = new Intent(activity.getApplicationContext(), SS12InAppActivity.class);
        intent.putExtra("returnTo", returnTo);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
        activity.finish();
    }

    /**
     * Opens the shop as an ad with the extra ad=1 and does not finish the caller, so the caller
     * stays underneath; goBackCloseAd closes the shop to reveal it again.
     */
    public static void startIABActivityAsAd(Activity activity){
        Intent intent = new Intent(activity.getApplicationContext(), SS12InAppActivity.class);
        intent.putExtra("ad", 1);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
    }

    /**
     * Only finishes the current activity with the backward transition, returning to whatever is
     * underneath, such as the screen that opened the ad.
     */
    public static void goBackCloseAd(Activity activity){
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
        activity.finish();
    }

    public static void goBackSettings(Activity activity){
        activity.startActivity(new Intent(activity.getApplicationContext(), SS10SettingsActivity.class));
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
        activity.finish();
    }

    public static void startGamesActivity(Activity activity){
        activity.startActivity(new Intent(activity.getApplicationContext(), SS3GamesUpdatedActivity.class));
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
        activity.finish();
    }

    public static void goBackGamesActivity(Activity activity){
        activity.startActivity(new Intent(activity.getApplicationContext(), SS3GamesUpdatedActivity.class));
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
        activity.finish();
    }

    /**
     * Flattens one question record into extras: text, four answers, category, id, the correct
     * answer and both players' answers (getUser1 for the user, getUser2 for the opponent).
     */
    public static void startShowQuestionActivity(Activity activity, DB_Questions questions, String opponentUsername, String opponentProfilePic){
        Intent intent = new Intent(activity.getApplicationContext(), SS13ShowQuestionResultActivity.class);
        intent.putExtra("opponentUsername", opponentUsername);
        intent.putExtra("gameId", questions.getGameId());
        intent.putExtra("question", questions.getQuestion());
        intent.putExtra("a1", questions.getAnswer1());
        intent.putExtra("a2", questions.getAnswer2());
        intent.putExtra("a3", questions.getAnswer3());
        intent.putExtra("a4", questions.getAnswer4());
        intent.putExtra("c", questions.getCategory());
        intent.putExtra("qid", questions.getQuestionId());
        intent.putExtra("correctAnswer", questions.getCorrectAnswer());
        intent.putExtra("userAnswer", questions.getUser1());
        intent.putExtra("opponentAnswer", questions.getUser2());
        intent.putExtra("opponentProfilePic", opponentProfilePic);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
        activity.finish();
    }

    /**
     * topics is forwarded unchanged as a single string extra for the topic-choice screen.
     */
    public static void startTopicActivity(Activity activity, String gameId, String topics){
        Intent intent = new Intent(activity.getApplicationContext(), SS7ChooseTopicsActivity.class);
        intent.putExtra("gameId", gameId);
        intent.putExtra("topics", topics);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
        activity.finish();
    }

    /**
     * Removes the push tags, clears local storage and logs out of Facebook before opening the
     * account screen. Unlike logout below, it does not reset the chat SDK user.
     */
    public static void showAccountActivityAndLogout(Activity activity){
        OneSignal.deleteTag("language");
        OneSignal.deleteTag("userId");
        LocalStorage.clear();
        LocalStorage.callFacebookLogout(activity.getApplicationContext());
        activity.startActivity(new Intent(activity.getApplicationContext(), SS0AccountActivity.class));
        activity.finish();
    }

    /**
     * Passes the round's question payload as one string plus opponent and ad identifiers to the
     * answering screen.
     */
    public static void startAnswerQuestionsActivity(Activity activity, String gameId, String round, String opponentUsername, String questions, String avatarIdOpponent, String adid, String opponentProfilePic){
        Intent intent = new Intent(activity.getApplicationContext(), SS8AnswerQuestionsActivity.class);
        intent.putExtra("gameId", gameId);
        intent.putExtra("round", round);
        intent.putExtra("opponentUsername", opponentUsername);
        intent.putExtra("avatarIdOpponent", avatarIdOpponent);
        intent.putExtra("questions", questions);
        intent.putExtra("opponentProfilePic", opponentProfilePic);
        intent.putExtra("adid", adid);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
        activity.finish();
    }

    public static void startOwnQuestionActivity(Activity activity){
        activity.startActivity(new Intent(activity.getApplicationContext(), SS14SuggestQuestionsActivity.class));
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
        activity.finish();
    }

    public static void startManageGroupsActivity(Activity activity){
        activity.startActivity(new Intent(activity.getApplicationContext(), SS19ManageGroupsActivity.class));
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
        activity.finish();
    }

    public static void startTournamentsListActivity(Activity activity){
        activity.startActivity(new Intent(activity.getApplicationContext(), TournamentsList.class));
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
        activity.finish();
    }

    /**
     * tId must be a decimal int string, because it is parsed here and sent as an int extra;
     * handleDeepLink checks this before calling.
     */
    public static void startTournamentInfoActivity(Activity activity, String tId){
        Intent intent = new Intent(activity.getApplicationContext(), TournamentInfo.class);
        intent.putExtra("tournamentId", Integer.parseInt(tId));
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
        activity.finish();
    }

    /**
     * Returns the list's full content height, measuring it only once per caller and item count. A
     * stored value of 0 counts as a cache miss, so lists that measure to 0 are measured again
     * every time.
     */
    public static int getListViewSizeWithCaching(ListView myListView, String caller) {
        ListAdapter myAdapter = myListView.getAdapter();
        if (myAdapter == null) {
            return 0;
        }
        // cached height per caller and item count
        int size = myAdapter.getCount();
        // The cache key combines caller and item count; for example, the same caller with 5 items
        // and then 6 items gets two separate entries.
        int totalHeight = LocalStorage.getListViewSize(caller, size);

        // On a miss, getListViewSize both measures and applies the height. On a hit, only the
        // stored height is applied. Both paths leave the list resized.
        if (totalHeight == 0) {
            totalHeight = getListViewSize(myListView);
            LocalStorage.setListViewSize(caller, size, totalHeight);
        } else {
            setListViewSize(myListView, totalHeight);
        }

        return totalHeight;
    }

    /**
     * Adds up the natural height of every item and resizes the list to show all of them. It is
     * meant for lists placed inside another scrolling container. It returns 0 without resizing
     * when no adapter is set.
     */
    public static int getListViewSize(ListView myListView) {
        ListAdapter myAdapter = myListView.getAdapter();
        if (myAdapter == null) {
            return 0;
        }
        //measure every item in a loop to get the final size
        int totalHeight = 0;
        for (int size = 0; size < myAdapter.getCount(); size++) {
            View listItem = myAdapter.getView(size, null, myListView);
            // Each item gets fresh zero-size layout params, so measure does not rely on
            // parent-specific params that a view inflated without a parent may lack.
            listItem.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            // A measure spec of 0 is UNSPECIFIED with size 0, so each item reports its natural
            // height. Items whose height depends on the available width may measure differently
            // than they lay out.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        setListViewSize(myListView, totalHeight);

        return totalHeight;
    }

    /**
     * Requires a non-null adapter and existing layout params on the list. The callers above only
     * reach this after checking the adapter.
     */
    public static void setListViewSize(ListView myListView, int totalHeight) {
        ListAdapter myAdapter = myListView.getAdapter();
        //item heights plus the dividers between them
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        // For example, 3 items totalling 300 px with a 2 px divider give 300 + 2 × 2 = 304 px.
        params.height = totalHeight + (myListView.getDividerHeight() * (myAdapter.getCount() - 1));
        myListView.setLayoutParams(params);
    }

    /**
     * Walks the view tree depth-first. It unhooks background drawables, empties every plain
     * ViewGroup and clears each background, so the views stop referencing drawables. It is meant
     * for a screen being torn down.
     */
    public static void unbindDrawables(View view) {
        // releases drawable callbacks and child views to save memory
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        // AdapterView subclasses do not support removeAllViews and throw if it is called, so they
        // are skipped, and their children are not visited.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }

            ((ViewGroup) view).removeAllViews();
        }

        // Resource id 0 removes the background.
        view.setBackgroundResource(0);
    }

    /**
     * Decodes a drawable resource downsampled to about the view's current size and sets it on the
     * view. It must run after layout, or the view reports 0 × 0 and the picture is decoded at full
     * size.
     */
    public void scalePic(Context ctx, int picId, ImageView view) {

        int targetW = view.getWidth();
        int targetH = view.getHeight();
        L.debug("targetW:" + String.valueOf(targetW) + " targetH:" + String.valueOf(targetH));

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // This first decode reads only the picture's dimensions into opt; no pixels are allocated.
        opt.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(ctx.getResources(), picId, opt);

        int photoW = opt.outWidth;
        int photoH = opt.outHeight;

        L.debug("photoW:" + String.valueOf(photoW) + " photoH:" + String.valueOf(photoH));

        // A missing target dimension is derived from the picture's aspect ratio. For example, a
        // 400 × 200 picture with target width 100 and height 0 has ratio 2.0, giving target height
        // 50.
        if ((targetH == 0) || (targetW == 0)) {

            float aspectRatio = (float) photoW / photoH;

            if (targetH == 0 && targetW == 0) {

                targetW = photoW;
                targetH = photoH;
            } else if (targetH == 0) {

                targetH = Math.round(targetW / aspectRatio);
            } else {

                targetW = Math.round(targetH * aspectRatio);
            }
        }

        // Whole-number ratio per axis, with the smaller one kept. In the example, min(400/100,
        // 200/50) = 4. The decoder treats inSampleSize values of 1 or below as 1 and rounds others
        // down to a power of two.
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        opt.inJustDecodeBounds = false;
        opt.inSampleSize = scaleFactor;
        // inPurgeable lets older platforms release the decoded pixels under memory pressure; newer
        // releases ignore it.
        opt.inPurgeable = true;

        Bitmap bmpResult = BitmapFactory.decodeResource(ctx.getResources(), picId, opt);

        view.setImageBitmap(bmpResult);

    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 3 dp at density 1.5 gives
     * 4.5 + 0.5 = 5 px, and 10 dp at density 2.0 gives 20.5, truncated to 20 px.
     */
    public static int convertToPx(Context ctx, int pixel) {

        // Value for converting dp to px
        return (int) (pixel * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The display density factor, where 1.0 stands for 160 dpi.
     */
    public static float returnDensity(Context ctx) {

        return ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * Width limit for chat bubbles: 75% of the display width, rounded. For example, a 1080 px wide
     * display gives 810.
     */
    public static int returnMaxWithForChat(Context ctx) {

        Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        int width;

        // Display.getSize does not exist on the oldest platforms, so calling it there raises
        // NoSuchMethodError and the deprecated getWidth is used instead.
        try {
            display.getSize(size);
            width = size.x;
        } catch (NoSuchMethodError e) { //Older device
            width = display.getWidth();
        }

        int maxW = Math.round(width * 0.75f);

        return maxW;
    }

    /**
     * Screen height in pixels from the default display's metrics, returned as a float.
     */
    public static float getScreenHeight(Context ctx) {

        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics met = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(met);

        return met.heightPixels;

    }

    /**
     * Configures the shared top bar for the screen named by nameOfActivity. It picks the logo,
     * attaches the optional left and right listeners, then sets the buttons' images, visibility
     * and clickability by name. The checks run in order and later ones can override earlier ones.
     * Some names are suffixed variants (NoChat, Delete, Ad, NoChallenges) that callers pass to
     * pick a state.
     */
    public static void fixTopLayout(View view, OnClickListener clickOnButtonLeftToGoBack, OnClickListener clickOnButtonRightBeforeToGoBack, String nameOfActivity) {

        // custom top view
        ImageView logo = (ImageView) view.findViewById(R.id.logo);

        // Tournament mode above 1, or the ss18 screen, takes priority over the pro logo. Otherwise
        // the layout's default logo stays in place. Each branch also sets its own logo height.
        if (LocalStorage.getTournamentMode() > 1 || nameOfActivity.equals(ActivityLoader.ss18)) {
            logo.setImageResource(R.drawable.logo_jalsavan_whatsup_v2);
            logo.getLayoutParams().height = view.getResources().getDimensionPixelSize(R.dimen.small_logo2);
            logo.requestLayout();
        } else if (LocalStorage.getIsProUser() == 1) {
            logo.setImageResource(R.drawable.ss99_logo_small_pro);
            logo.getLayoutParams().height = view.getResources().getDimensionPixelSize(R.dimen.small_logo);
            logo.requestLayout();
        }

        // get button on top layout
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.buttonRightLayout);

        ImageView button1 = (ImageView) view.findViewById(R.id.buttonLeft);
        ImageView button2 = (ImageView) rl.findViewById(R.id.buttonRight);

        // A null listener leaves any listener already on the button in place.
        if (clickOnButtonLeftToGoBack != null) {
            button1.setOnClickListener(clickOnButtonLeftToGoBack);
        }

        if (clickOnButtonRightBeforeToGoBack != null) {
            button2.setOnClickListener(clickOnButtonRightBeforeToGoBack);
        }

        L.debug("nameOfActivity:"+nameOfActivity);

        // On these screens the left button gets the back image but becomes INVISIBLE, which hides
        // it while keeping its layout space.
        if (nameOfActivity.equals("SS4NewGameActivity") || nameOfActivity.equals("SS5FacebookFriendsActivity") || nameOfActivity.equals("SS6RunningGameActivity") || nameOfActivity.equals("SS6RunningGameActivityNoChat") || nameOfActivity.equals("SS9ChatActivity") || nameOfActivity.equals("SS10SettingsActivity") || nameOfActivity.equals("SS11StatisticActivity") || nameOfActivity.equals("SS12InAppActivity") || nameOfActivity.equals("SS13ShowQuestionResultActivity") || nameOfActivity.equals("SS14SuggestQuestionsActivity") || nameOfActivity.equals("SS15ChatPartnerActivity") || nameOfActivity.equals("SS16ProfilesActivity") || nameOfActivity.equals("SS16ProfilesActivityNoChat") || nameOfActivity.equals("SS16ProfilesActivityChat") || nameOfActivity.equals("SS18CompetitionActivity") || nameOfActivity.equals("SS19ManageGroupsActivity") || nameOfActivity.equals("SS20JoinGroupActivity") ) {

            button1.setImageResource(R.drawable.ss99_button_back_state);
            button1.setVisibility(View.INVISIBLE);
        }

        // The games screen is the only one here that shows settings on the left and statistics on
        // the right.
        if (nameOfActivity.equals("SS3GamesUpdatedActivity")) {

            button1.setImageResource(R.drawable.ss3_button_settings_state);
            button2.setImageResource(R.drawable.ss3_button_statistics_state);
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
        }

        // The running-game screen gets an active chat button; the NoChat variant shows the pushed
        // image and disables clicks.
        if (nameOfActivity.equals("SS6RunningGameActivity")) {

            button2.setImageResource(R.drawable.ss6_button_chat_state);
            button2.setVisibility(View.VISIBLE);
            button2.setClickable(true);

        } else if(nameOfActivity.equals("SS6RunningGameActivityNoChat")){

            button2.setImageResource(R.drawable.ss6_button_chat_pushed);
            button2.setVisibility(View.VISIBLE);
            button2.setClickable(false);

        }

        // Chat screen: the recycle-bin button is shown in its pushed, non-clickable form until the
        // Delete variant enables it.
        if (nameOfActivity.equals("SS9ChatActivity")) {

            button2.setImageResource(R.drawable.ss9_button_recyclebin_pushed);
            button2.setClickable(false);
            button2.setVisibility(View.VISIBLE);
        }

        // Delete variant of the chat screen: the same recycle-bin button, now with the clickable
        // state image.
        if (nameOfActivity.equals("SS9ChatActivityDelete")) {

            button2.setImageResource(R.drawable.ss9_button_recyclebin_state);
            button2.setClickable(true);
            button2.setVisibility(View.VISIBLE);
        }

        // Statistics shows a challenges button; the NoChallenges variant removes the right button
        // from the layout.
        if (nameOfActivity.equals("SS11StatisticActivity")) {

            button2.setImageResource(R.drawable.ss11_button_challenges_state);
            button2.setVisibility(View.VISIBLE);

        }else if(nameOfActivity.equals("SS11StatisticActivityNoChallenges")){

            button2.setVisibility(View.GONE);
        }

        // When the shop is shown as an ad, the right button becomes a cancel button.
        if (nameOfActivity.equals("SS12InAppActivityAd")) {

            button2.setImageResource(R.drawable.ss12_button_cancel);
            button2.setVisibility(View.VISIBLE);
        }

        // Profile screens mirror the running-game chat button: active for the Chat variant, pushed
        // and non-clickable for NoChat.
        if (nameOfActivity.equals("SS16ProfilesActivityChat")) {

            button2.setImageResource(R.drawable.ss6_button_chat_state);
            button2.setVisibility(View.VISIBLE);
            button2.setClickable(true);

        } else if(nameOfActivity.equals("SS16ProfilesActivityNoChat")){

            button2.setImageResource(R.drawable.ss6_button_chat_pushed);
            button2.setVisibility(View.VISIBLE);
            button2.setClickable(false);
        }
    }

    /**
     * Shows the notification badge in the top bar's right area using the given image resource. The
     * view must contain that right layout with a notification image, or findViewById returns null
     * and this throws.
     */
    public static void fixTopLayoutNotifications(View view, int imageId) {

        // get button on top layout to display message notification icon
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.buttonRightLayout);
        ImageView img = (ImageView) rl.findViewById(R.id.notification);
        img.setImageResource(imageId);
        img.setVisibility(View.VISIBLE);
    }

    /**
     * Shares one bitmap as a Facebook photo post through the SDK dialog.
     */
    public static void presentFbShareDialogForPics(Activity activity, Bitmap image) {

        // share the given bitmap as a photo
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(image)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        ShareDialog shareDialog = new ShareDialog(activity);

        // When the dialog cannot show photo content, a localized message is shown as a toast
        // instead.
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            shareDialog.show(content);
        } else {
            // no Facebook app installed
            L.debug("no facebook app");

            Resources res = activity.getResources();
            String facebookMissing = res.getString(R.string.ss4_facebook_app_missing);

            Tools.toast(activity.getApplicationContext(), facebookMissing);
        }
    }

    //
    // Social Share Section
    //

    public static void fixSocialLayout(View view, final Activity activity) {

        // Wires the five social icons in view. Each tap plays the click sound and opens a link
        // with an ACTION_VIEW intent, except the share icon, which opens the Facebook share
        // dialog. activity is captured by the listeners and must outlive them.
        ImageView facebookLike = (ImageView) view.findViewById(R.id.socialFbLike);
        facebookLike.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Sounds.buttonClick();
                // The like page comes from string resources. buildUpon().build() yields an
                // equivalent Uri.
                String link = activity.getApplicationContext().getString(R.string.FB_LIKE_PAGE);
                Uri uri = Uri.parse(link).buildUpon().build();
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        ImageView facebookShare = (ImageView) view.findViewById(R.id.socialFbShare);
        facebookShare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Sounds.buttonClick();
                presentFbShareDialog(activity);
            }
        });

        ImageView instagramShare = (ImageView) view.findViewById(R.id.socialInstagram);
        instagramShare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Sounds.buttonClick();
                String link = activity.getApplicationContext().getString(R.string.INSTAGRAM);
                Uri uri = Uri.parse(link);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        ImageView twitterTweet = (ImageView) view.findViewById(R.id.socialTwitterTweet);
        twitterTweet.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Sounds.buttonClick();
                String tweetText = activity.getString(R.string.twitter_tweet);
                // The %username placeholder in the tweet template is replaced with the stored
                // username.
                tweetText = tweetText.replace("%username", LocalStorage.getUsername());
                // appendQueryParameter encodes the text, so spaces and symbols in the tweet
                // survive in the URL.
                Uri uri = Uri.parse(TWITTER_TWEET_URL).buildUpon()
                        .appendQueryParameter(TWITTER_TWEET_TEXT_PARAMETER, tweetText)
                        .build();

                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        ImageView twitterFollow = (ImageView) view.findViewById(R.id.socialTwitterFollow);
        twitterFollow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Sounds.buttonClick();
                String link = activity.getApplicationContext().getString(R.string.TWITTER_FOLLOW);
                Uri uri = Uri.parse(link);

                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
    }

    /**
     * Shares the app's page link (from string resources) through the Facebook dialog. Like the
     * photo variant, it falls back to a toast when the dialog cannot be shown.
     */
    private static void presentFbShareDialog(Activity activity) {

        Context appCtx = activity.getApplicationContext();

        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(appCtx.getString(R.string.FB_SHARE_PAGE)))
                .build();

        ShareDialog shareDialog = new ShareDialog(activity);

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            shareDialog.show(linkContent);
        } else {
            // no Facebook app installed
            L.debug("no facebook app");

            Resources res = activity.getResources();
            String facebookMissing = res.getString(R.string.ss4_facebook_app_missing);

            Tools.toast(activity.getApplicationContext(), facebookMissing);
        }
    }

    // scales a drawable resource to the given size in dp
    public void scalePic2(Context ctx, int picId, ImageView view, int dp_w, int dp_h) {

        // A dp size of 0 or less leaves that target at 0, so it is derived from the aspect ratio
        // below. If both are 0, the picture keeps its own size.
        int targetW_I = 0;
        int targetH_I = 0;

        if (dp_w > 0) {

            targetW_I = convertToPx(ctx, dp_w);
        }

        if (dp_h > 0) {

            targetH_I = convertToPx(ctx, dp_h);
        }

        L.debug("targetW:" + String.valueOf(targetW_I) + " targetH:" + String.valueOf(targetH_I));

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;

        // The drawable is rendered into an ARGB bitmap only to learn its intrinsic size. That
        // bitmap is not used for display. Drawables with no intrinsic size (-1) make createBitmap
        // throw.
        Drawable mDrawable = ctx.getResources().getDrawable(picId);
        Bitmap mIcon = Bitmap.createBitmap(mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mIcon);
        mDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        mDrawable.draw(canvas);

        int photoW = mIcon.getWidth();
        int photoH = mIcon.getHeight();

        L.debug("photoW:" + String.valueOf(photoW) + " photoH:" + String.valueOf(photoH));

        if ((targetH_I == 0) || (targetW_I == 0)) {

            float aspectRatio = (float) photoW / photoH;

            if (targetH_I == 0 && targetW_I == 0) {

                targetW_I = photoW;
                targetH_I = photoH;
            } else if (targetH_I == 0) {

                targetH_I = Math.round(targetW_I / aspectRatio);
            } else {

                targetW_I = Math.round(targetH_I * aspectRatio);
            }
        }

        // Same whole-number ratio as scalePic. For example, a 300 × 300 drawable with a 100 dp
        // target at density 1.0 gives a factor of 3.
        int scaleFactor = Math.min(photoW / targetW_I, photoH / targetH_I);

        opt.inJustDecodeBounds = false;
        opt.inSampleSize = scaleFactor;
        opt.inPurgeable = true;

        // The final decode uses the resource id again with the sample size, so only the resulting
        // bitmap reaches the view.
        Bitmap bmpResult = BitmapFactory.decodeResource(ctx.getResources(), picId, opt);
        view.setImageBitmap(bmpResult);
    }

    //
    //
    // -- Important Messages --
    //
    //

    public static void displayNoProAlert(final Context mContext, final String classFrom) {

        // Shows the no-pro prompt. Statistics (classFrom "ss11") gets its own text, and every
        // other caller gets the generic one. The dialog cannot be dismissed by back or outside
        // taps, only through its buttons.
        String message = mContext.getString(R.string.ss4_no_pro);

        if (classFrom.equals("ss11")) {

            message = mContext.getString(R.string.ss11_no_pro);

        }

        // mContext must be an Activity, because the yes action casts it to finish the screen and
        // open the shop.
        final CustomAlertDialog alert = new CustomAlertDialog(mContext);
        alert.setText(message);
        alert.setCancelable(false);

        View.OnClickListener yesListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Yes: dismiss, finish this screen and open the shop with classFrom as returnTo,
                // so the shop knows where to go back to.
                Sounds.buttonClick();
                alert.dismiss();
                ((Activity) mContext).finish();
                Tools.startIABActivity((Activity) mContext, classFrom);
            }
        };

        alert.setYes(yesListener);

        View.OnClickListener noListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // No: just dismiss and stay on the current screen.
                Sounds.buttonClick();
                alert.dismiss();
            }
        };

        alert.setNo(noListener);
        alert.show();
    }

    // **** keyboard utils ***

    public static void hideKeyboard(Activity activity) {

        // Hides the soft keyboard from whichever view has focus; with no focused view it does
        // nothing.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (focus != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard using the window token of the given view, for cases where the activity's
     * focus is unknown.
     */
    public static void hideKeyboardFrom(Context ctx, View view) {

        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, EditText editText) {

        // The keyboard request is made before focusing the field; showSoftInput may have no effect
        // if the field is not yet focused.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);

        editText.requestFocus();
    }

    public static void setAlpha(View view) {

        // View.setAlpha exists only from Honeycomb on. Before that, a zero-length animation with
        // fill-after holds the view at 65% opacity.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {

            AlphaAnimation alpha = new AlphaAnimation(0.65F, 0.65F);
            alpha.setDuration(0);
            alpha.setFillAfter(true);
            view.startAnimation(alpha);

        } else {

            view.setAlpha(0.65F);
        }
    }

    // ***** string modifications **********************************

    public static String stringTransform(String data, int flipper) {

        // XORs every char with the low 16 bits of flipper. Applying it twice with the same flipper
        // restores the input; for example, 'A' (65) XOR 1 gives '@' (64) and back. A flipper of 0
        // returns the text unchanged.
        char[] original = data.toCharArray();

        for (int i = 0; i < original.length; i++) {

            original[i] ^= flipper;
        }

        return String.valueOf(original);
    }

    // ***** toast *************************************************

    public static void toast(final Context ctx, final String msg) {

        // Shows msg as a custom toast, falling back to a plain long toast if building it throws.
        L.debug("toast");
        // The Handler binds to the calling thread's Looper, so toast must be called from a thread
        // that has one, such as the main thread.
        final Handler handler = new Handler();
        final Runnable thread = new Runnable() {

            @Override
            public void run() {

                try {

                    L.debug("toast-in");

                    // Longer messages are shown more times, to stay on screen longer. Lengths
                    // under 20 show once. Length 45 gives 45/20 = 2, then 2/2 + 1 = 2 shows.
                    // Length 100 gives 5/2 + 1 = 3.
                    int loopTimes = 1;

                    if (msg.length() >= 20) {

                        loopTimes = msg.length() / 20;
                        loopTimes = loopTimes / 2 + 1;
                    }

                    _customToast(ctx, msg, loopTimes);
                } catch(Exception e) {

                    // If inflating or showing the custom view throws, the message still appears as
                    // a standard long toast.
                    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                }
            }
        };

        L.debug("toast2");
        // The background thread only posts the runnable back to the handler, so the toast itself
        // is still built on the handler's thread after the current work returns.
        new Thread() {

            @Override
            public void run() {

                handler.post(thread);
            }

        }.start();

        L.debug("toast3");
    }

    /**
     * Inflates the custom dialog layout as the toast body and shows the same Toast instance
     * maxTries times, capped at 10. Repeated show calls keep the message visible for several long
     * durations.
     */
    private static void _customToast(Context ctx, String msg, int maxTries) {

        LayoutInflater inflater = LayoutInflater.from(ctx);
        View toastView = inflater.inflate(R.layout._custom_alert_dialog, null);

        TextView txt = (TextView) toastView.findViewById(R.id.txt);
        txt.setText(msg);

        Toast toast = new Toast(ctx);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 10);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);

        int i = 0;

        while (i < maxTries) {

            toast.show();
            i++;

            // Caps repeats at 10 even when a very long message asks for more.
            if (i == 10) { // safety net

                break;
            }
        }
    }

    // ***** camera ************************************************

    public static boolean isCameraAvailable() {

        // True when the device reports at least one camera, front or back.
        return (Camera.getNumberOfCameras() > 0);
    }

    // ******* debug memory ***************************************

    public static void logHeap() {

        // Logs native heap and Java runtime memory in megabytes (1048576 bytes each), with two
        // decimals.
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / new Double((1048576));
        Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
        Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        L.debug("tag", "debug. =================================");
        L.debug("tag", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
        // The runtime figures are divided as longs before becoming Doubles, so they print as whole
        // megabytes followed by .00.
        L.debug("tag", "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");
    }

    /**
     * Clears the user's session without navigating: it drops the push tags, resets the chat SDK
     * user, wipes local storage and logs out of Facebook.
     */
    public static void logout(Context context) {
        OneSignal.deleteTag("language");
        OneSignal.deleteTag("userId");
        Freshchat.resetUser(context);
        LocalStorage.clear();
        LocalStorage.callFacebookLogout(context);
    }

}
