/*
 * Binds rank-level rows to the inflated ss11_list_item_rank layout for a list view. It shows each
 * level number, two avatar images and a points total with '.' grouping. It highlights the row
 * whose level equals the player's own level. Rows are read from the list handed to the
 * constructor, and getView reuses recycled views through a ViewHolder stored in the view's tag.
 */
package com.jalsavan;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

/**
 * Own custom list adapter class for rank levels list view
 * 
 */

public class SS11ListItemRanksLevelsAdapter extends BaseAdapter {

	private Context context;
	private List<SS11ListItemRanksLevelsRow> rowItems;
	private int ownLevel;

	/**
	 * An ownLevel of zero or less turns off the highlight, because getView only compares levels
	 * when ownLevel is positive.
	 */
	SS11ListItemRanksLevelsAdapter(Context context,
			List<SS11ListItemRanksLevelsRow> rowItems, int ownLevel) {
		this.context = context;
		this.rowItems = rowItems;
		this.ownLevel = ownLevel;
	}

	/* private view holder class */
	private class ViewHolder {
		TextView level;
		TextView points;
		ImageView avatar1;
		ImageView avatar2;
	}

	@Override
	public int getCount() {
		return rowItems.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// List.indexOf returns the first element equal to this item, so the id matches the
		// position unless an earlier element is equal to it.
		return rowItems.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Looked up on every bind, including for recycled views.
		Typeface fnt = Fonts.returnFont(context, "fonts/roboto_medium.ttf");

		// Inflates and caches child lookups only for a fresh view; a recycled view brings its
		// holder back through getTag.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.ss11_list_item_rank, null);
			holder = new ViewHolder();
			holder.level = (TextView) convertView.findViewById(R.id.level);
			holder.points = (TextView) convertView.findViewById(R.id.points);
			holder.avatar1 = (ImageView) convertView.findViewById(R.id.avatar1);
			holder.avatar2 = (ImageView) convertView.findViewById(R.id.avatar2);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		SS11ListItemRanksLevelsRow row_pos = rowItems.get(position);

		// Typeface, colours and background are set on every bind because a recycled view may still
		// carry the previous row's state.
		holder.level.setTypeface(fnt);
		holder.points.setTypeface(fnt);
		holder.level.setTextColor(context.getResources().getColor(R.color.black));
		holder.points.setTextColor(context.getResources().getColor(R.color.black));
		
		// highlight the row of the player's own level
		if (ownLevel > 0 && row_pos.getLevel() == ownLevel)
			convertView.setBackgroundColor(context.getResources().getColor(
					R.color.transparent_white));
		else
			convertView
					 .setBackgroundColor(Color.TRANSPARENT);

		holder.level.setText(String.valueOf(row_pos.getLevel()));
		// The same avatar value, offset by 100 and by 200, is passed to Avatar.getActive to get
		// the two images.
		holder.avatar1.setImageResource(Avatar.getActive(context, row_pos.getAvatar()+100));
		holder.avatar2.setImageResource(Avatar.getActive(context, row_pos.getAvatar()+200));
		
		// longValue below drops any fractional part, so points are shown as a whole number.
		BigDecimal bd = new BigDecimal(row_pos.getPoints()); // input

		DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance();
		// Only the grouping separator is overridden; for example, 1234567 is formatted as
		// "1.234.567".
		otherSymbols.setGroupingSeparator('.');
		DecimalFormat df2 = new DecimalFormat("###,###.##", otherSymbols); // output
		holder.points.setText(df2.format(bd.longValue()));

		return convertView;
	}

}
