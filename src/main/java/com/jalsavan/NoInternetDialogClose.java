/*
 * Shows a no-internet alert. Its confirm button plays a click, closes the alert and finishes the
 * activity.
 */
package com.jalsavan;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.jalsavan.util.CustomAlertDialog;

public abstract class NoInternetDialogClose {
	NoInternetDialogClose(final Context context) {
		
		// The context must be an Activity, because the click handler casts it in order to finish
		// it.
		final CustomAlertDialog alert = new CustomAlertDialog(context);
		alert.setText(context.getString(R.string.no_internet_connection_close));	
		alert.setYes(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();	
				alert.dismiss();
				((Activity) context).finish();
			}
		});
		alert.show();
	}
}
