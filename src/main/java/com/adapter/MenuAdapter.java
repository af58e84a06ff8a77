/*
 * Renders the sliding menu rows. Each row has a divider colour, a label, an icon and an optional
 * count badge, looked up by position in parallel arrays of 11 entries. The labels are the array
 * given to the constructor, which ArrayAdapter also receives and uses for the row count. Badge
 * counts are read as strings from noti at the same positions. Every row slides in horizontally,
 * with a start offset that depends on its position.
 */
package com.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellenex.R;

public class MenuAdapter extends ArrayAdapter<String> {
	/**
	 * Each entry is parsed with Color.parseColor, and "#00000000" is an ARGB value with alpha 00,
	 * so a divider given that value is fully transparent.
	 */
	String[] colorCode = new String[11];
	private final Context context;
	private String[] itemName;
	/**
	 * Drawable resource ids, one per menu position.
	 */
	private int[] menuImg = new int[11];
	String[] noti;
	
	public MenuAdapter(Context context, String[] item) {
		super(context, R.layout.menurow, item);
		this.context = context;
		this.itemName = item;
		
		colorCode[0] = "#0ab8ba";
		colorCode[1] = "#5c9404";		
		colorCode[2] = "#ff5555";
		colorCode[3] = "#ffda0c";		
		colorCode[5] = "#FF6699";
		colorCode[4] = "#666699";
		colorCode[6] = "#006699";
		colorCode[7] = "#aa71ca";
		colorCode[8] = "#3333aa";
		colorCode[9] = "#3333aa";
		colorCode[10] = "#ffda0c";
		
		// This loop runs after the assignments above and sets all 11 divider colours to the same
		// fully transparent value.
		for(int i=0; i<11; i++){
			colorCode[i] = "#00000000";
		}

		menuImg[0] = R.drawable.sliding_chat_icon;
		menuImg[1] = R.drawable.call_log;				
		menuImg[2] = R.drawable.speaker;				
		menuImg[2] = R.drawable.sliding_friend_iocn;
		menuImg[3] = R.drawable.sliding_forum_icon;		
		menuImg[4] = R.drawable.sliding_people_near_by;		
		menuImg[5] = R.drawable.sliding_virtual_store;
		menuImg[6] = R.drawable.sliding_emotion_icon;
		menuImg[7] = R.drawable.admin_msg;
		menuImg[8] = R.drawable.slding_my_profile;		
		menuImg[9] = R.drawable.blocked_users;
		menuImg[10] = R.drawable.sliding_setting_icon;
	}
	class ViewHolderItem {
		TextView divider;
		TextView notification;
		ImageView img;
		TextView textViewItem;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolderItem viewHolder;
		try {
			if (convertView == null) {
				// Passing the parent with attach set to false gives the row layout params suited
				// to the list without adding it to the list.
				rowView = ((Activity)this.context).getLayoutInflater().inflate(R.layout.menurow, parent, false);
				
				// configure view holder
				viewHolder = new ViewHolderItem();
				viewHolder.textViewItem = (TextView) rowView.findViewById(R.id.item);
				viewHolder.img = (ImageView) rowView.findViewById(R.id.img);
				viewHolder.divider = (TextView) rowView.findViewById(R.id.divider);
				viewHolder.notification = (TextView) rowView.findViewById(R.id.notification);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderItem) convertView.getTag();
				rowView = convertView;
			}

			viewHolder.divider.setBackgroundColor(Color.parseColor(colorCode[position]));
			viewHolder.textViewItem.setText(itemName[position]);
			viewHolder.img.setImageResource(menuImg[position]);
			try {
				// When noti is null, shorter than the position, or holds a non-number, the
				// exception path hides the badge. A count of zero or less is hidden the same way.
				int counter = Integer.parseInt(noti[position]);
				if(counter > 0){
					viewHolder.notification.setText(String.valueOf(counter));
					viewHolder.notification.setVisibility(View.VISIBLE);
				}else{
					viewHolder.notification.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				viewHolder.notification.setVisibility(View.INVISIBLE);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The start offset shrinks by 5 pixels per row: row 0 starts 240 to the right and row 4
		// starts 220 to the right. setFillAfter keeps each row at its end point once the 600 ms
		// slide finishes.
		TranslateAnimation anim = new TranslateAnimation(240 - position * 5, 0, 0, 0);
		anim.setDuration(600);
		anim.setFillAfter(true);
		rowView.startAnimation(anim);
		return rowView;
	}
}
