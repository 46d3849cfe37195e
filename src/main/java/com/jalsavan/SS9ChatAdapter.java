/*
 * Feeds chat rows to a ListView from the list the activity passes in, so the activity's changes
 * appear after notifyDataSetChanged. getView reuses row views through a ViewHolder kept in the
 * view tag. It styles each message as a yellow right-aligned bubble when it is the user's own and
 * a blue left-aligned one otherwise, capped at maxWidth.
 */
package com.jalsavan;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SS9ChatAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<SS9ChatRow> mMessages;
	private int maxWidth;
	
	public SS9ChatAdapter(Context context, ArrayList<SS9ChatRow> messages, int maxWidth) {
        mContext = context;
        // Keeps the caller's list itself, not a copy.
        mMessages = messages;
        this.maxWidth = maxWidth;
    }

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids follow list order rather than messages.
		return position;
	}

	class ViewHolder {
        TextView message;
    }

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        final SS9ChatRow message = (SS9ChatRow) this.getItem(position);

        final ViewHolder holder;
        
        // A view is inflated only when there is none to reuse; reused views carry their ViewHolder
        // in the tag.
        if(convertView == null) {    
            holder = new ViewHolder();
            LayoutInflater messageInflater = LayoutInflater.from(mContext);
            
                convertView = messageInflater.inflate(R.layout.ss9_chat_line, parent, false);
                holder.message = (TextView) convertView.findViewById(R.id.message_text);
                
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.message.setText(message.getMessage());

        // The cast requires the message view's parent in ss9_chat_line to be a LinearLayout. Both
        // branches set background and gravity, because a reused view may still carry the other
        // sender's style.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.message.getLayoutParams();

         
    	if (message.isMine()) {
            holder.message.setBackgroundResource(R.drawable.ss9_chat_bubble_yellow_right2);   
            lp.gravity = Gravity.RIGHT;
        } else {
            holder.message.setBackgroundResource(R.drawable.ss9_chat_bubble_blue_left2);
            lp.gravity = Gravity.LEFT;
        }
        holder.message.setMaxWidth(maxWidth);
        holder.message.setLayoutParams(lp);
        holder.message.setTextColor(mContext.getResources().getColor(R.color.black));
  
   return convertView;
	}
}
