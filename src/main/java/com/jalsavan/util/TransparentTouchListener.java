package com.jalsavan.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Pressed-state feedback for image buttons: the view turns half transparent while
 * it is touched. Returns false so the click listeners still get the event.
 */
public class TransparentTouchListener implements View.OnTouchListener {

	private static final float PRESSED_ALPHA = 0.5f;
	private static final float NORMAL_ALPHA = 1.0f;

	public TransparentTouchListener() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(PRESSED_ALPHA);
				break;
			case MotionEvent.ACTION_MOVE:
				// leaving the view ends the pressed state
				if (event.getX() < 0 || event.getY() < 0 || event.getX() > v.getWidth() || event.getY() > v.getHeight()) {
					v.setAlpha(NORMAL_ALPHA);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(NORMAL_ALPHA);
				break;
			default:
				break;
		}
		return false;
	}
}
