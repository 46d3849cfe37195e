/*
 * Shows a no-internet alert. Its confirm button plays a click, closes the alert, then calls the
 * subclass's run().
 */
package com.jalsavan;

import android.app.Activity;
import android.view.View;

import com.jalsavan.util.CustomAlertDialog;

public abstract class NoInternetDialog implements Runnable {
	NoInternetDialog(final Activity activity) {		
		final CustomAlertDialog alert = new CustomAlertDialog(activity);
		alert.setText(activity.getString(R.string.no_internet_connection));		
		alert.setYes(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();	
				alert.dismiss();
				run();
			}
		});
		// The alert is not shown on a finishing activity, because a dialog there can fail to
		// attach.
		if(!activity.isFinishing()) {
			alert.show();
		}
	}
}
