/*
 * Renders each SS15ListItemChatPartnerRow as a list row with an avatar, the username and a
 * notification icon, and reuses inflated rows through a ViewHolder stored in the view's tag.
 * Tapping a row's avatar loads ActivityLoader.ss16 with that username, zero game and tournament
 * ids, and ss15 as the return target; this is separate from the item-click listener the activity
 * sets on the list.
 */
package com.jalsavan;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SS15ListItemChatPartnerAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Kept by reference, not copied, so the adapter reads whatever the activity's list holds when
	 * it is asked.
	 */
	private List<SS15ListItemChatPartnerRow> rowItems;
	private Activity activity;

	SS15ListItemChatPartnerAdapter(Context context, Activity activity, List<SS15ListItemChatPartnerRow> rowItems) {
		this.context = context;
		this.rowItems = rowItems;
		this.activity = activity;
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
		// indexOf returns the first element equal to this row, so the id equals the position
		// unless an earlier row is equal to it.
		return rowItems.indexOf(getItem(position));
	}

	/*private view holder class*/
	private class ViewHolder {
		TextView username;
		View avatarLayout;
		ImageView notification;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated only when there is no recycled view; otherwise the holder saved in
		// the tag gives the child views without looking them up again.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ss15_list_chat_partners, null);
			holder = new ViewHolder();

			holder.username = (TextView) convertView.findViewById(R.id.username); 
			holder.avatarLayout = convertView.findViewById(R.id.avatarLayout);
			holder.notification = (ImageView) convertView.findViewById(R.id.notification);

			convertView.setTag(holder);
		} else{
			holder = (ViewHolder) convertView.getTag();
		}

		final SS15ListItemChatPartnerRow row_pos = rowItems.get(position);
		
		// A new Avatar is built on every bind, so a recycled layout is redrawn with this row's
		// avatar, badge and profile picture.
		Avatar av = new Avatar(context, holder.avatarLayout, Avatar.SMALL_MEASUREMENTS);
		av.setAvatar(row_pos.getAvatar());
		av.setBadge(row_pos.getAvatarBadge());
		av.setProfilePic(row_pos.getOpponentProfilePic(), row_pos.getUsername());

		// Set opponent data
		holder.username.setText(Html.fromHtml("<i><b>&nbsp;" + row_pos.getUsername() + "&nbsp;</b></i>"));

		// Notification
		L.debug("Notification:" + row_pos.getNotification());
		// The else branch clears the icon so a recycled row does not keep the previous row's
		// notification.
		if (row_pos.getNotification() > 0) {
			holder.notification.setImageResource(getNotification(row_pos.getNotification()));
		} else {
			holder.notification.setImageDrawable(null);
		}

		holder.avatarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();

				Bundle bundle = new Bundle();
				bundle.putString("username", row_pos.getUsername());
				bundle.putString("gameId", "0");
				bundle.putString("tournamentId", "0");
				bundle.putString("returnTo", ActivityLoader.ss15);

				ActivityLoader.load(activity, ActivityLoader.ss16, bundle);
			}
		});

		return convertView;
	}

	// Fetches notification image from resource
	private int getNotification(int notificationCount) {
		// A count n picks index n - 1 of R.array.notification, for example 3 messages gives index
		// 2; the TypedArray is recycled after the id has been read, as recycling releases it.
		TypedArray icons = context.getResources().obtainTypedArray(R.array.notification);
		int id = icons.getResourceId(notificationCount - 1, 0);
		icons.recycle();
		return id;
	}
}
