/*
 * Turns the Top 50 list into rows showing username, rank, points and avatar, reusing recycled
 * views through a tag-stored ViewHolder. The background is set on every bind: it is highlighted
 * only for position 0 when that row's username equals the stored local username, and it is reset
 * to transparent otherwise, so a recycled view never keeps the highlight. Tapping a row's avatar
 * plays the click sound and opens the ss16 screen for that username through ActivityLoader,
 * passing ss11 as the screen to return to. The Activity is kept only to launch that screen.
 */
package com.jalsavan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Own custom list adapter class for list item rows SS11 (Top 50 Players
 * activity)
 * 
 */

public class SS11ListItemTop50Adapter extends BaseAdapter {

	private Context context;
	private Activity activity;
	private List<SS11ListItemTop50Row> rowItems;

	SS11ListItemTop50Adapter(Context context, Activity activity,
			List<SS11ListItemTop50Row> rowItems) {
		this.context = context;
		this.activity = activity;
		this.rowItems = rowItems;
	}

	/* private view holder class */
	private class ViewHolder {
		TextView username;
		TextView rank;
		TextView points;
		View avatarLayout;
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
		// Equal rows share the first match's index, so [a, b, a] gives position 2 the id 0.
		return rowItems.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Either a newly built holder or the one tagged on the recycled view; it must be assigned
		// on both branches.
		final ViewHolder holder;
		Typeface fnt = Fonts.returnFont(context, "fonts/roboto_bold.ttf");

		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.ss11_list_item_top50, null);
			holder = new ViewHolder();
			holder.username = (TextView) convertView
					.findViewById(R.id.usernamePlayer);
			holder.avatarLayout = (View) convertView
					.findViewById(R.id.avatarLayout);
			holder.rank = (TextView) convertView.findViewById(R.id.rankPlayer);
			holder.points = (TextView) convertView
					.findViewById(R.id.pointsPlayer);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// Final so the click listener below can read this row's username when the tap happens.
		final SS11ListItemTop50Row row_pos = rowItems.get(position);

		holder.username.setTypeface(fnt);
		holder.rank.setTypeface(fnt);
		holder.points.setTypeface(fnt);

		// highlight the first row when it belongs to the logged-in player
		if (position == 0
				&& row_pos.getUsername().equals(LocalStorage.getUsername()))
			convertView.setBackgroundColor(context.getResources().getColor(
					R.color.transparent_white));
		else
			convertView
					.setBackgroundColor(Color.TRANSPARENT);

		// getting avatar
		Avatar myAvatar = new Avatar(context, holder.avatarLayout, Avatar.SMALL_MEASUREMENTS);
		myAvatar.setAvatar(row_pos.getAvatar());
		myAvatar.setBadge(row_pos.getAvatarBadge());
		myAvatar.setProfilePic(null, null);

		holder.username.setText(row_pos.getUsername());
		holder.rank.setText(row_pos.getRank());
		holder.points.setText(row_pos.getPoints());

		// A new listener is set on every bind, replacing the one a recycled view had, so the tap
		// always opens the player currently shown.
		holder.avatarLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Sounds.buttonClick();

				Bundle params = new Bundle();
				params.putString("username", row_pos.getUsername());
				// Game and tournament ids are passed as the string "0" rather than omitted.
				params.putString("gameId", "0");
				params.putString("tournamentId", "0");
				params.putString("returnTo", ActivityLoader.ss11);

				// Uses the Activity given to the constructor, not the Context, to start the next
				// screen.
				ActivityLoader.load(activity, ActivityLoader.ss16, params);
			}

		});

		return convertView;
	}

}
