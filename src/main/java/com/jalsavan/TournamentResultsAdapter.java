/*
 * Binds tournament leaderboard rows to list items, each showing an avatar, username, rank and
 * points in a bold font. Tapping the avatar opens a player screen through ActivityLoader, passing
 * the username, the tournament id and a return key that points back to the results screen. Item
 * views are recycled through a ViewHolder stored as the view's tag.
 */
package com.jalsavan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class TournamentResultsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Used only to launch the player screen from an avatar tap; inflation and fonts go through
     * context.
     */
    private Activity activity;
    private List<TournamentResultsRow> rowItems;

    TournamentResultsAdapter(Context context, Activity activity, List<TournamentResultsRow> rowItems) {
        this.context = context;
        this.activity = activity;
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
        // Gives the first index holding a row equal to this one, which is the position itself
        // unless an earlier row compares equal.
        return rowItems.indexOf(getItem(position));
    }

    private class ViewHolder {
        TextView username;
        View avatarLayout;
        TextView rank;
        TextView points;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // get valid typeface
        Typeface ff = Fonts.returnFont(context, "fonts/roboto_bold.ttf");
        final ViewHolder holder;

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // First use of a slot: inflate once, cache the child views in a holder and store it as
            // the tag, so later binds read the tag instead of searching the view tree.
            convertView = mInflater.inflate(R.layout.ss11_list_item_top50, null);
            holder = new ViewHolder();
            holder.username = (TextView) convertView.findViewById(R.id.usernamePlayer);
            holder.avatarLayout = convertView.findViewById(R.id.avatarLayout);
            holder.rank = (TextView) convertView.findViewById(R.id.rankPlayer);
            holder.points = (TextView) convertView.findViewById(R.id.pointsPlayer);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        final TournamentResultsRow row = rowItems.get(position);

        holder.username.setTypeface(ff);
        holder.rank.setTypeface(ff);
        holder.points.setTypeface(ff);

        // set up the player's avatar on the holder
        Avatar av = new Avatar(context, holder.avatarLayout, Avatar.SMALL_MEASUREMENTS);

        // A new Avatar wrapper is built over the holder's avatar layout on every bind, so a
        // recycled view always shows this row's avatar and badge; the profile picture is set with
        // null arguments.
        av.setAvatar(row.getAvatar());
        av.setBadge(row.getAvatarBadge());

        av.setProfilePic(null, null);

        holder.username.setText(row.getUsername());
        holder.rank.setText(row.getRank());
        holder.points.setText(row.getPoints());



        // The listener is replaced on every bind so a recycled view opens the player of the row it
        // now shows, not the row it was first created for.
        holder.avatarLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Sounds.buttonClick();
                Bundle tournamentBundle = new Bundle();
                tournamentBundle.putString("username", row.getUsername());
                tournamentBundle.putInt("tournamentId", row.getTournamentId());
                // gameId is sent as the string 0 and returnTo carries the results screen's loader
                // key.
                tournamentBundle.putString("gameId", "0");
                tournamentBundle.putString("returnTo", ActivityLoader.tournamentResults);
                ActivityLoader.load(activity, ActivityLoader.ss16, tournamentBundle);
            }
        });


        return convertView;
    }
}
