/*
 * Abstract base for activities that sets the background of the root layout once content is in
 * place. After setContentView, a subclass calls doAfterSetContentView, which takes the first child
 * of the content frame, gives it a solid color, and then replaces that with a drawable resource.
 * Tournament mode 2 turns the default background into a black variant.
 */
package com.jalsavan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public abstract class ActivityJalsaVan extends Activity {

	private static ArrayList<String> breadCrumbNavigation = new ArrayList<String>();
	private ArrayList<Target> targetList = new ArrayList<Target>(1); //keeps a strong reference so the target is not garbage-collected
	private Target target;

	/**
	 * The no-argument form passes the default background, the only resource that the
	 * tournament-mode swap applies to.
	 */
	public void doAfterSetContentView(){
		setBackgroundImage(R.drawable.ss99_background);
	}

	public void doAfterSetContentView(int resourceId){
		setBackgroundImage(resourceId);
	}

	private void setBackgroundImage(int resourceId){
		// Child 0 of the content frame is the root view passed to setContentView. Before that call
		// getChildAt returns null, and the calls below would throw a NullPointerException.
		final ViewGroup viewGroup = (ViewGroup)((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0);
		
		// Example: mode 2 with ss99_background gives a black color and ss99_background_black. Mode
		// 2 with any other resource keeps default_background and that resource.
		if(LocalStorage.getTournamentMode() == 2 && resourceId == R.drawable.ss99_background){
			viewGroup.setBackgroundColor(this.getResources().getColor(R.color.black));
			resourceId = R.drawable.ss99_background_black;
		}else{
			viewGroup.setBackgroundColor(this.getResources().getColor(R.color.default_background));
		}
		
		target = new Target() {
	        @Override
	        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from){
				// setBackground exists from Jelly Bean (API 16) onward; older versions need
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					viewGroup.setBackground(new BitmapDrawable(getResources(), bitmap));
				}
				else {
					viewGroup.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
				}
	        }

	        @Override
	        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
	        }

	        @Override
	        public void onPrepareLoad(Drawable placeHolderDrawable) {

	        }
	    };
	    
	    targetList.add(target);
	    viewGroup.setBackground(this.getResources().getDrawable(resourceId));
	}
}
