/*
 * Builds a progress dialog with a message and shows it as soon as it is constructed. Its window is
 * set so the screen behind it stays undimmed.
 */
package com.jalsavan;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.ProgressBar;

public class MyProgressDialogNew extends ProgressDialog {
	

	public MyProgressDialogNew (Context context, String message) {
		
		super(context);
		
		setMessage(message);
		
		final WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();

		// Setting dimAmount to zero and clearing FLAG_DIM_BEHIND together keep the screen behind
		// fully visible.
		layoutParams.dimAmount = 0f;
		this.getWindow().setAttributes(layoutParams);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.show();
		// For an empty message the shown layout is replaced by a bare progress bar.
		if(message.length() == 0) {
			setContentView(new ProgressBar(context));
		}
	}
		
}
