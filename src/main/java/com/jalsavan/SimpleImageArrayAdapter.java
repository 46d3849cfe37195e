package com.jalsavan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Spinner adapter showing drawables (e.g. the language flags) by their ids. The items
 * are the drawable ids themselves, so the selected item's toString() is the id.
 * Row layout _custom_spinner_item: an ImageView shows the drawable, a TextView shows
 * it as its (only) picture.
 */
public class SimpleImageArrayAdapter extends ArrayAdapter<Integer> {

	private LayoutInflater inflater;

	public SimpleImageArrayAdapter(Context context, Integer[] images) {
		super(context, R.layout._custom_spinner_item, images);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getImageForPosition(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getImageForPosition(position, convertView, parent);
	}

	private View getImageForPosition(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout._custom_spinner_item, parent, false);
		}

		Integer resId = getItem(position);
		int drawableId = resId != null ? resId : 0;

		if (view instanceof ImageView) {
			((ImageView) view).setImageResource(drawableId);
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			textView.setText("");
			textView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
		}
		return view;
	}
}
