/*
 * Supplies the rows of a groups screen, each showing a group name in bold italics beside a delete
 * icon. Rows come from a list that updateResults replaces wholesale before triggering a redraw.
 * Tapping delete opens a confirmation dialog. Confirming starts an AsyncApiCall built from
 * WebApi.leaveGroup, with the row position in a bundle and the activity as the completion
 * callback.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavan.util.CustomAlertDialog;

import java.util.List;

/**
 * 
 *         The default custom adapter for the groups screen.
 * 
 */
public class SS19GroupsAdapter extends BaseAdapter {

	// Declare Variables.
	private Context context;
	/**
	 * Hosts the dialog and receives the async result, so it must implement
	 * AsyncApiCallOnTaskCompleted or the cast in the yes handler throws.
	 */
	private Activity activity;
	private List<SS4ListItemFriendsRow> rowItems;

	SS19GroupsAdapter(Context p_context, Activity p_activity, List<SS4ListItemFriendsRow> p_items) {
		context = p_context;
		rowItems = p_items;
		activity = p_activity;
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
		// indexOf returns the first equal element, so rows that compare equal share one id.
		return rowItems.indexOf(getItem(position));
	}

	/*
	 * Replace the rows and refresh the list.
	 */
	public void updateResults(List<SS4ListItemFriendsRow> results) {
		// Only the reference is stored, so later changes the caller makes to this list show up on
		// the next redraw.
		rowItems = results;

		// Force the table to reload
		notifyDataSetChanged();
	}

	/* private view holder class. */
	private class ViewHolder {
		TextView username;
		ImageView delete;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Make sure we don't get our views all fubar.
		ViewHolder holder = null;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ss4_list_item_friends, null);
			holder = new ViewHolder();

			// Set the textviews and fix the layout.
			holder.username = (TextView) convertView.findViewById(R.id.username);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_LEFT);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			holder.username.setLayoutParams(layoutParams);

			// Buttons.
			holder.delete = (ImageView) convertView.findViewById(R.id.delete);

			// Caching the holder in the tag lets recycled views skip findViewById.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Hide the delete button when the first row is not deletable.
		if (getCount() > 0) {

			// Every row checks the first item's flag rather than its own, so a 0 there hides the
			// delete icon on all rows drawn.
			SS4ListItemFriendsRow row_item = (SS4ListItemFriendsRow) getItem(0);
			int delete_item = row_item.getDelete();

			if (delete_item == 0) {

				holder.delete.setVisibility(View.GONE);

			}
		}

		// Get the now current position item.
		final SS4ListItemFriendsRow row_pos = rowItems.get(position);

		// Now set the rest of the stuff.
		holder.username.setText(Html.fromHtml("<i><b>&nbsp;" + row_pos.getUsername() + "&nbsp;</b></i>"));

		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				L.debug("JalsaVan", row_pos.getUsername());
				// The row's avatar value is passed as the group id for the API call.
				deleteGroupDialogBox(row_pos.getUsername(), row_pos.getAvatar(), position, activity);
			}
		});

		return convertView;
	}

	// Deleting a group.
	private void deleteGroupDialogBox(final String groupname, final int groupid, final int position,
			final Activity activity) {
		String translation = context.getResources().getString(R.string.ss19_delete_group);
		// For a group named "Chess", the "%groupname" placeholder in the string resource becomes
		// "Chess".
		translation = translation.replace("%groupname", groupname);

		final CustomAlertDialog alert = new CustomAlertDialog(activity);
		alert.setText(translation);

		// Not cancelable, so only the yes and no buttons close the dialog.
		alert.setCancelable(false);
		alert.setYes(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();

				Bundle bundle = new Bundle();
				// The position travels with the task to the activity's completion callback.
				bundle.putInt("position", position);
				new AsyncApiCall(SS19ManageGroupsActivity.ASyncDeleteGroup, bundle,
						(AsyncApiCallOnTaskCompleted) activity, true).execute(WebApi.leaveGroup(groupid));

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
