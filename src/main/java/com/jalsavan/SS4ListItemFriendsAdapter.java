/*
 * List adapter for the friends list. Each row shows a friend's avatar and username, opens that
 * friend's profile screen when the avatar is tapped, and has a delete button. Deleting asks for
 * confirmation, tells the server, removes the row from the backing list, resizes the ListView and
 * hides the friends section once it is empty.
 */
package com.jalsavan;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavan.util.CustomAlertDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SS4ListItemFriendsAdapter extends BaseAdapter {
	private Context context;
	private Activity activity;
	/**
	 * Backing list, stored by reference; deleteFriendDialogBox removes rows from it in place, so
	 * the caller's list object changes too.
	 */
	private List<SS4ListItemFriendsRow> rowItems;

	SS4ListItemFriendsAdapter(Context context, Activity activity, List<SS4ListItemFriendsRow> rowItems) {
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
		// Returns the first index of an equal row, which equals position unless an equal row
		// appears earlier in the list.
		return rowItems.indexOf(getItem(position));
	}

	/**
	 * Holds the row's views in the view's tag, so recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
		TextView username;
		View avatarLayout;
		ImageView delete;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if ( convertView == null ) {


			convertView = mInflater.inflate(R.layout.ss4_list_item_friends, null);
			
			viewHolder = new ViewHolder();
			
			viewHolder.username = (TextView) convertView.findViewById(R.id.username);
			viewHolder.avatarLayout = convertView.findViewById(R.id.avatarLayout);
			viewHolder.delete = (ImageView) convertView.findViewById(R.id.delete);
			convertView.setTag(viewHolder);
		}
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();

        }

		// The delete flag of the first row decides for every row: when it is 0 the delete button
		// is set to GONE, and this method never sets it visible again.
		if (this.getCount() > 0) {
			if (((SS4ListItemFriendsRow) getItem(0)).getDelete() == 0) {
				viewHolder.delete.setVisibility(View.GONE);
			}
		}
		


		
		final SS4ListItemFriendsRow row_pos = rowItems.get(position);
		Avatar avatar = new Avatar(context, viewHolder.avatarLayout, Avatar.MEDIUM_MEASUREMENTS);

		avatar.setAvatar(row_pos.getAvatar());
		avatar.setBadge(row_pos.getAvatarBadge());
		avatar.setProfilePic(row_pos.getOpponentProfilePic(), row_pos.getUsername());
		// The name is shown in bold italic HTML, with a non-breaking space on each side.
		viewHolder.username.setText(Html.fromHtml("<i><b>&nbsp;" + row_pos.getUsername() + "&nbsp;</b></i>"));
		
		viewHolder.avatarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				L.debug("JalsaVan", row_pos.getUsername());
				
				Bundle data = new Bundle();
				// The profile screen receives the username, gameId and tournamentId both set to
				// "0", and returnTo set to ss4.
				data.putString("username", row_pos.getUsername());
				data.putString("gameId", "0");
				data.putString("tournamentId", "0");
				data.putString("returnTo", ActivityLoader.ss4);
				ActivityLoader.load(activity, ActivityLoader.ss16, data);
			}
		});

		viewHolder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				L.debug("JalsaVan", row_pos.getUsername());
				
				// position is captured when the row is bound; notifyDataSetChanged rebinds the
				// rows after a removal, so later deletes use the updated positions.
				deleteFriendDialogBox(row_pos.getUsername(), position);
			}
		});

		return convertView;
	}

	/**
	 * The confirmation text is ss4_delete_friend with %username replaced by the name. The dialog
	 * is not cancelable, so only Yes or No closes it.
	 */
	private void deleteFriendDialogBox(final String username, final int position) {
		String msg = this.context.getResources().getString(R.string.ss4_delete_friend).replace("%username", username);
		final CustomAlertDialog alert = new CustomAlertDialog(activity);

		alert.setText(msg);
		alert.setCancelable(false);
		alert.setYes(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();

				// The row is removed locally right after the request, whatever the reply says; the
				// reply is read afterwards only to show an optional message.
				JSONObject response = WebApi.deleteFriend(username);
				rowItems.remove(position);
				notifyDataSetChanged();
				// The ListView is resized through Tools.getListViewSize after the removal.
				Tools.getListViewSize((ListView) activity.findViewById(R.id.listFriends));
				
				// Once the last friend is gone, both the list frame and its bottom section are
				// hidden.
				if (getCount() == 0) {
					FrameLayout listfriends = (FrameLayout) activity.findViewById(R.id.listfriends);
					listfriends.setVisibility(View.GONE);
					RelativeLayout listfriends_bottom = (RelativeLayout) activity.findViewById(R.id.listfriends_bottom);
					listfriends_bottom.setVisibility(View.GONE);
				} 
				try
				{
					int showMsgBox = response.getInt("showMsgBox");
					if(showMsgBox == 1){
						String msg = response.getString("msg");
						Tools.toast(context, msg);
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		alert.setNo(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
			}
		});
		alert.show();
	}
}
