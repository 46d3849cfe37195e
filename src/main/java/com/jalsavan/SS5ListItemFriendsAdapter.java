package com.jalsavan;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavan.util.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * List adapter of the Facebook friends who play (SS5). It reuses the friends row
 * of SS4 without its delete button; a tap on a row is handled by the list's
 * OnItemClickListener (SS5FacebookFriendsActivity starts a game).
 */
public class SS5ListItemFriendsAdapter extends BaseAdapter {
	private Context context;
	private List<SS5ListItemFriendsRow> rowItems;

	// the default avatar shown behind the Facebook picture
	private static final int DEFAULT_AVATAR = 100;

	SS5ListItemFriendsAdapter(Context context, List<SS5ListItemFriendsRow> rowItems) {
		this.context = context;
		this.rowItems = rowItems;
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

	private class ViewHolder {
		TextView username;
		View avatarLayout;
		ImageView avatarProfilePic;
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
			viewHolder.avatarLayout = (View) convertView.findViewById(R.id.avatarLayout);
			viewHolder.avatarProfilePic = (ImageView) viewHolder.avatarLayout.findViewById(R.id.avatarProfilePic);
			viewHolder.delete = (ImageView) convertView.findViewById(R.id.delete);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// the whole row starts a game (the list's OnItemClickListener): the avatar takes no taps of its own
		viewHolder.avatarLayout.setClickable(false);
		viewHolder.avatarLayout.setFocusable(false);

		// no delete button for Facebook friends
		if (viewHolder.delete != null) {
			viewHolder.delete.setVisibility(View.GONE);
		}

		final SS5ListItemFriendsRow row_pos = rowItems.get(position);

		String name = row_pos.getName();
		if (name == null || name.length() == 0) {
			name = row_pos.getUsername();
		}
		viewHolder.username.setText(Html.fromHtml("<i><b>&nbsp;" + Html.escapeHtml(name) + "&nbsp;</b></i>"));

		Avatar avatar = new Avatar(context, viewHolder.avatarLayout, Avatar.MEDIUM_MEASUREMENTS);
		avatar.setAvatar(DEFAULT_AVATAR);
		avatar.setBadge(0);

		String picUrl = row_pos.getPicUrl();
		if (picUrl != null && picUrl.length() > 0) {
			// the Facebook profile picture
			int size = (int) (context.getResources().getDimension(R.dimen.avatarProfileMedium) + 0.5f);
			viewHolder.avatarProfilePic.setPadding(0, 0, 0, 0);
			Picasso.get()
				.load(picUrl)
				.resize(size, size)
				.transform(new RoundedTransformation(size / 2, 0))
				.into(viewHolder.avatarProfilePic);
		} else {
			avatar.setProfilePic(null, row_pos.getUsername());
		}

		L.debug("JalsaVan", "facebook friend " + row_pos.getUsername());

		return convertView;
	}
}
