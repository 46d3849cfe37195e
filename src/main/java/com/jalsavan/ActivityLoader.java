/*
 * Starts another screen of the app by its simple class name. The static load overloads fill in a
 * default action and an empty Bundle, then hand off to run. run resolves the name to a class in
 * com.jalsavan by reflection, copies the Bundle into Intent extras as strings, starts the target
 * and finishes the caller. The action only picks the slide animation. An unknown name, or a target
 * equal to the caller, is printed and swallowed, so the current screen stays in place.
 */
package com.jalsavan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Iterator;

public class ActivityLoader {

	/**
	 * Only actionGoBack changes behaviour in run; every other action value, actionStart included,
	 * gets the forward slide animation.
	 */
	public static String actionStart="start";
	public static String actionGoBack="back";
	/**
	 * Each value is the simple class name of a screen, appended to the package prefix in run; a
	 * misspelt name yields ClassNotFoundException and no navigation.
	 */
	public static String press0 ="PreSS0Activity";
	public static String ss0 ="SS0AccountActivity";
	public static String ss1 ="MainActivity";
	public static String ss2 ="SS2UsernameActivity";
	public static String ss3 ="SS3GamesUpdatedActivity";
	public static String ss4 ="SS4NewGameActivity";
	public static String ss5 ="SS5FacebookFriendsActivity";
	public static String ss6 ="SS6RunningGameActivity";
	public static String ss7 ="SS7ChooseTopicsActivity";
	public static String ss8 ="SS8AnswerQuestionsActivity";
	public static String ss9 = "SS9ChatActivity";
	public static String ss10 = "SS10SettingsActivity";
	public static String ss11 = "SS11StatisticActivity";
	public static String ss12 = "SS12InAppActivity";
	public static String ss13 = "SS13ShowQuestionResultActivity";
	public static String ss14 = "SS14SuggestQuestionsActivity";
	public static String ss15 = "SS15ChatPartnerActivity";
	public static String ss16 = "SS16ProfilesActivity";
	public static String ss17 = "SS17Terms";
	public static String ss17Personal = "SS17PersonalTerms";
	public static String ss18 = "SS18CompetitionActivity";
	public static String ss19 = "SS19ManageGroupsActivity";
	public static String ss20 = "SS20JoinGroupActivity";
	public static String tournamentResults = "TournamentResults";
	/**
	 * 
	 * @param activity - the current activity
	 * @param ss - a string representing the destination activity class
	 */
	public static void load(Activity activity, String ss){
		// Defaults to a forward transition with no extras.
		new ActivityLoader().run(activity, ss, actionStart, new Bundle());
	}


	public static void load(Activity activity, String ss, String action){
		new ActivityLoader().run(activity, ss, action, new Bundle());
	}
	
	
	/**
	 * 
	 * @param activity - the current activity
	 * @param ss - a string representing the destination activity class
	 * @param bundle - a bundle containing key/ value pairs. These value will be set to the intent
	 */
	public static void load(Activity activity, String ss, String action, Bundle bundle){
		new ActivityLoader().run(activity, ss, action, bundle);
	}
	
	public static void load(Activity activity, String ss, Bundle bundle){
		new ActivityLoader().run(activity, ss, actionStart, bundle);
	}
	
	
	private void run(Activity activity, String ss, String action, Bundle bundle){
		try {
			// For example ss4 resolves to com.jalsavan.SS4NewGameActivity.
			Class<?> destinationClass = Class.forName("com.jalsavan."+ss);

			// Loading the caller onto itself is refused; the exception is caught below, so the
			// caller is neither restarted nor finished.
			if(activity.getClass().equals(destinationClass))
				throw new java.lang.RuntimeException("destination class has to be different than activity class");
			
			Intent intent = new Intent(activity.getApplicationContext(), destinationClass);
			
			Iterator<String> it = bundle.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				// Every extra is stored as its toString form, so an int 5 arrives as "5" and
				// receivers must read it with getStringExtra and parse it; a null value throws
				// here, before startActivity, so nothing is started.
				intent.putExtra(key, bundle.get(key).toString());
			}
			activity.startActivity(intent);
			// Finishing the caller takes it off the back stack, so returning to it needs another
			// load call, usually with actionGoBack.
			activity.finish();
			
			// overridePendingTransition is called after startActivity and finish so it applies to
			// the transition they just requested.
			if(action.equals(actionGoBack)){
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);		/*back*/
			}else{
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);		/*start new*/
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (RuntimeException e){
			e.printStackTrace();
		}
	}
}
