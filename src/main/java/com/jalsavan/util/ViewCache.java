package com.jalsavan.util;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Caches the views an activity looks up often (by id). It is created as a field
 * of the activity, before setContentView: the lookups happen on the first request.
 */
public class ViewCache {

	private WeakReference<Activity> activity;
	private SparseArray<View> views = new SparseArray<View>();

	public ViewCache(Activity activity) {
		this.activity = new WeakReference<Activity>(activity);
	}

	public TextView findTextViewById(int id) {
		return (TextView) findViewById(id);
	}

	public ImageView findImageViewById(int id) {
		return (ImageView) findViewById(id);
	}

	public RelativeLayout findRelativeLayoutById(int id) {
		return (RelativeLayout) findViewById(id);
	}

	private View findViewById(int id) {
		View view = views.get(id);
		if (view == null) {
			Activity a = activity != null ? activity.get() : null;
			if (a != null) {
				view = a.findViewById(id);
				if (view != null) {
					views.put(id, view);
				}
			}
		}
		return view;
	}

	// forget the cached views (the activity is only weakly held, so a late
	// lookup after destroy still finds its view instead of failing)
	public void destroy() {
		views.clear();
	}
}
