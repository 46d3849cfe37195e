/*
 * Turns a list of rows holding a player's record against each opponent into list item views.
 * getView inflates the row layout only when no recycled view is supplied, and keeps its child
 * views in a ViewHolder stored as the view's tag. On every call it then applies the bold font,
 * builds an Avatar over the avatar layout, and fills the opponent name, games/wins and score from
 * the row at that position. The adapter reads the list it was given directly, so the count and the
 * rows follow that list.
 */
package com.jalsavan;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Own custom list adapter class for the player's stats vs specific opponent in
 * list items
 * 
 */

public class SS11ListItemOppoStatsAdapter extends BaseAdapter {

	/**
	 * Used both to load the font and the inflater and to build each Avatar.
	 */
	private Context context;
	private List<SS11ListItemOppoStatsRow> rowItems;

	SS11ListItemOppoStatsAdapter(Context context,
			List<SS11ListItemOppoStatsRow> rowItems) {
		this.context = context;
		this.rowItems = rowItems;
	}

	/* private view holder class */
	private class ViewHolder {
		TextView usernameOppo;
		View avatarLayout;
		TextView gamesWins;
		TextView score;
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
		// The id is the index of the first equal row, so rows [a, b, a] give position 2 the id 0.
		return rowItems.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Looked up on every call, including calls that reuse a recycled view.
		Typeface fnt = Fonts.returnFont(context, "fonts/roboto_bold.ttf");

		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.ss11_list_item_oppostats,
					null);
			holder = new ViewHolder();
			holder.usernameOppo = (TextView) convertView
					.findViewById(R.id.usernameOppo);
			holder.avatarLayout = (View) convertView
					.findViewById(R.id.avatarLayout);
			holder.gamesWins = (TextView) convertView
					.findViewById(R.id.gamesWins);
			holder.score = (TextView) convertView.findViewById(R.id.score);

			// Storing the holder lets recycled views skip the findViewById lookups in the else
			// branch.
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		SS11ListItemOppoStatsRow row_pos = rowItems.get(position);

		// setting font
		holder.usernameOppo.setTypeface(fnt);
		holder.gamesWins.setTypeface(fnt);
		holder.score.setTypeface(fnt);

		// getting avatar
		Avatar myAvatar = new Avatar(context, holder.avatarLayout, Avatar.SMALL_MEASUREMENTS);
		myAvatar.setAvatar(row_pos.getAvatar());
		myAvatar.setBadge(row_pos.getAvatarBadge());
		myAvatar.setProfilePic(null, null);

		holder.usernameOppo.setText(row_pos.getUsername());
		holder.gamesWins.setText(row_pos.getGamesWins());
		holder.score.setText(row_pos.getScore());

		return convertView;
	}

}
