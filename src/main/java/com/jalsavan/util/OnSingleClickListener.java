package com.jalsavan.util;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores repeated clicks within a second, so that a
 * double tap does not start the same action (e.g. a new game) twice.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

	private static final long MIN_CLICK_INTERVAL = 1000;

	private long lastClickTime = Long.MIN_VALUE;

	public abstract void onSingleClick(View v);

	@Override
	public final void onClick(View v) {
		long now = SystemClock.elapsedRealtime();
		if (lastClickTime != Long.MIN_VALUE && now - lastClickTime < MIN_CLICK_INTERVAL) {
			return;
		}
		lastClickTime = now;
		onSingleClick(v);
	}
}
