package com.jalsavan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Own custom list adapter class for the challenges list SS11: the title of a
 * challenge and whether it is completed (ticked circle). It uses the row layout
 * of the rank levels list; a tap on a row (SS11StatisticActivity) shows the description.
 * 
 */

public class SS11ListItemChallengesAdapter extends BaseAdapter {

	private Context context;
	private List<SS11ListItemChallengesRow> rowItems;

	SS11ListItemChallengesAdapter(Context context, Activity activity,
			List<SS11ListItemChallengesRow> rowItems) {
		this.context = context;
		this.rowItems = rowItems;
	}

	/* private view holder class */
	private class ViewHolder {
		TextView title;
		ImageView gfx;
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
		return rowItems.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Typeface fnt = Fonts.returnFont(context, "fonts/roboto_medium.ttf");

		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.ss11_list_item_rank, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.level);
			holder.gfx = (ImageView) convertView.findViewById(R.id.avatar1);

			// only the title and the completed mark are shown
			convertView.findViewById(R.id.avatar2).setVisibility(View.GONE);
			convertView.findViewById(R.id.points).setVisibility(View.GONE);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		SS11ListItemChallengesRow row_pos = rowItems.get(position);

		if (fnt != null) holder.title.setTypeface(fnt);
		holder.title.setTextColor(context.getResources().getColor(R.color.black));
		convertView.setBackgroundColor(Color.TRANSPARENT);

		holder.title.setText(row_pos.getText());
		holder.gfx.setImageResource(row_pos.getGfx());

		return convertView;
	}

}
