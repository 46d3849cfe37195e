/*
 * Binds tournament rows to list items that show a name and either a status label or a play button,
 * picked by the row's color code. Item views are recycled through a ViewHolder tag, so the label
 * and button visibility and the background are set again on each bind. Tapping the play button
 * opens TournamentInfo for that row's id and finishes the hosting activity.
 */
package com.jalsavan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class TournamentsListAdapter extends BaseAdapter {

    private Context context;
    private Activity activity;
    private List<TournamentsListRow> rowItems;
    private int ASYNC_GET_TOURNAMENT_INFO = 1;


    TournamentsListAdapter(Context context, Activity activity, List<TournamentsListRow> rowItems) {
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
        // Gives the first index holding an equal row, which is the position itself unless an
        // earlier row compares equal.
        return rowItems.indexOf(getItem(position));
    }

    private class ViewHolder {
        TextView name;
        TextView label;
        ImageView button;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // create variable for holder
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent and false applies the parent's layout params without
            // attaching the view; the list attaches it itself.
            convertView = mInflater.inflate(R.layout.tournaments_list_item, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.label = (TextView) convertView.findViewById(R.id.label);
            holder.button = (ImageView) convertView.findViewById(R.id.tournamentPlay);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        final TournamentsListRow row = rowItems.get(position);

        // The background is reset to transparent on each bind.
        convertView.setBackgroundColor(Color.TRANSPARENT);
        holder.name.setText(row.getTournamentName());
        holder.label.setText(row.getTournamentLabel());
        // Codes 0 and -1 each get a fixed label color; other codes leave the text color as the
        // view last had it.
        if (row.getColorCode() == 0) {
            holder.label.setTextColor(Color.parseColor("#171eed"));
        } else if (row.getColorCode() == -1){
            holder.label.setTextColor(Color.parseColor("#c41003"));
        }
        // Code 1 shows the play button and hides the label; any other code shows the label and
        // hides the button, e.g. code 0 shows its colored label with no button.
        if (row.getColorCode() == 1) {
            holder.button.setVisibility(View.VISIBLE);
            holder.label.setVisibility(View.GONE);
        } else {
            holder.button.setVisibility(View.GONE);
            holder.label.setVisibility(View.VISIBLE);
        }

        // get valid typeface
        Typeface ff = Fonts.returnFont(context, "fonts/roboto_medium.ttf");
        holder.name.setTypeface(ff);
        holder.label.setTypeface(ff);


        // The listener is replaced on every bind so a recycled view launches the tournament it now
        // shows; a GONE button takes no taps, so only code 1 rows can trigger it.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sounds.buttonClick();
                Intent intent = new Intent(context, TournamentInfo.class);
                intent.putExtra("tournamentId",row.getTournamentId());
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right,R.anim.fadeout2);
                // Finishing the hosting activity mirrors the list's own row click, which also
                // finishes after opening TournamentInfo.
                activity.finish();
            }
        });

        return convertView;
    }
}
