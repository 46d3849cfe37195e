/*
 * Plays short sound effects through one shared SoundPool created on first use. Each public method
 * checks the user's sound setting and then calls playFromSoundPool, which does the work on a new
 * thread. The int fields are keys in soundPoolMap, which maps them to the sample ids returned by
 * load.
 */
package com.jalsavan;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class Sounds {
	static SoundPool soundPool;
	static SparseIntArray soundPoolMap = new SparseIntArray();
	static int soundbuttonClick = 1;
	static int selectAnswerButtonClick = 2;
	static int correctAnswerButtonClick = 3;
	static int wrongAnswerButtonClick = 4;
	static int introCategories = 5;
	static int introQuestions = 6;
	static int timeUp = 7;
	/**
	 * Every call starts a new thread. The synchronized block ensures the pool and its seven
	 * samples are created once, even when several threads play at the same moment. The pool allows
	 * up to 4 streams at a time.
	 */
	static private void playFromSoundPool(final int soundId){
		new Thread(new Runnable() {
	         public void run() {
	        	 synchronized (Sounds.class) {
		        	 if (soundPool == null) {
		        		 soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100); 
		        		 soundPoolMap.put(soundbuttonClick, soundPool.load(App.contextOfApplication, R.raw.button_click, 1));
		        		 soundPoolMap.put(selectAnswerButtonClick, soundPool.load(App.contextOfApplication, R.raw.answer_click, 1));
		        		 soundPoolMap.put(correctAnswerButtonClick, soundPool.load(App.contextOfApplication, R.raw.answer_correct_trimmed, 1));
		        		 soundPoolMap.put(wrongAnswerButtonClick, soundPool.load(App.contextOfApplication, R.raw.answer_wrong, 1));
		        		 soundPoolMap.put(introCategories, soundPool.load(App.contextOfApplication, R.raw.intro_categories_trimmed, 1));
		        		 soundPoolMap.put(introQuestions, soundPool.load(App.contextOfApplication, R.raw.intro_questions_trimmed, 1));
		        		 soundPoolMap.put(timeUp, soundPool.load(App.contextOfApplication, R.raw.time_up, 1));
		        	 }
	        	 }
	        	 
	    	     AudioManager audioManager = (AudioManager)App.contextOfApplication.getSystemService(Context.AUDIO_SERVICE);
	    	     float actVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    	     float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    	     // Playback follows the music stream's volume, e.g. level 6 of 15 gives 0.4 on
	    	     // both channels.
	    	     float volume = actVolume / maxVolume;
	    	     
	    	     float rate = 1f; // Real-valued playback rate. 1.0 means normal playback, 2.0 means 2x playback speed, 0.5 means 1/2 playback speed. 
	    	     // Plays the sample for this key once (loop 0) at priority 1 and normal rate.
	    	     soundPool.play(soundPoolMap.get(soundId), volume, volume, 1, 0, rate);
	         }
	      }).start();
	}
		
	/**
	 * When sound is disabled nothing plays and the pool is not created.
	 */
	public static void buttonClick(){
    	if (LocalStorage.getEnabledSound()) {	
    		playFromSoundPool(soundbuttonClick);
		}  
	}

	public static void selectAnswerButtonClick(){
    	if (LocalStorage.getEnabledSound()) {	
    		playFromSoundPool(selectAnswerButtonClick);
		}	   
	}

	public static void correctAnswerButtonClick(){
    	if (LocalStorage.getEnabledSound()) {	
    		playFromSoundPool(correctAnswerButtonClick);
		}	    
	}

	public static void wrongAnswerButtonClick(){
    	if (LocalStorage.getEnabledSound()) {	
    		playFromSoundPool(wrongAnswerButtonClick);
		}  
	}

	public static void introCategories(){
    	if (LocalStorage.getEnabledSound()) {	
    		playFromSoundPool(introCategories);
		}  
	}

	static void introQuestions(){
    	if (LocalStorage.getEnabledSound()) {	
    		playFromSoundPool(introQuestions);
		}		
	}

	static void timeUp(){
    	if (LocalStorage.getEnabledSound()) {	
    		playFromSoundPool(timeUp);
		}
	}


}
