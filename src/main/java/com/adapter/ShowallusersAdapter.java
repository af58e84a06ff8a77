/*
 * Shows users as selectable rows for group creation, built from JSON objects with name, number,
 * userid and img. Selection lives in the static collection Addnewgroup.selectedIds rather than in
 * the adapter. Every bind redraws the check icon from that collection, and a tap toggles the
 * user's id in it along with the icon. Rows animate in by scroll direction, as tracked by
 * lastPosition.
 */
package com.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.ive.ImageLoaderFile;
import com.quarevex.Addnewgroup;
import com.tellenex.LandingPage;
import com.tellenex.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ShowallusersAdapter extends BaseAdapter {

	private Activity mContext;
	ArrayList<JSONObject> list;
	ImageLoaderFile imageLoader;
	/**
	 * Last bound position, which picks the entry animation; reset to -1 on each data change.
	 */
	private int lastPosition = -1;
	int minus = 0;
	public ShowallusersAdapter(Activity context, ArrayList<JSONObject> items) {
		mContext = context;
		list = items;
		imageLoader = new ImageLoaderFile(mContext);
	}

	@Override
	public int getCount() {
		// One row per JSON object in the list given to the constructor.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflation and view lookup happen only for new rows; recycled rows reuse the
			// ViewHolder tag.
			convertView = inflater.inflate(R.layout.row_show_users, null);

			viewHolder.name = (TextView) convertView.findViewById(R.id.textView1);
			viewHolder.number = (TextView) convertView.findViewById(R.id.textView3);
			viewHolder.imguser = (ImageView) convertView.findViewById(R.id.imageView1);
			viewHolder.parent = (RelativeLayout) convertView
					.findViewById(R.id.parent);
			viewHolder.chck = (ImageView) convertView.findViewById(R.id.imageView3);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			JSONObject jobj = list.get(position);
			final String name = jobj.getString("name");
			String num = jobj.getString("number");
			// A non-numeric "userid" throws, and the catch below silently leaves the row with its
			// previous content. The boxed Integer means remove(userid) removes by value rather
			// than by index if selectedIds is a List.
			final Integer userid = Integer.parseInt(jobj.getString("userid"));
			String pic = jobj.getString("img");
			viewHolder.number.setText(num);
			viewHolder.name.setText(name);
			imageLoader.DisplayImage(pic, viewHolder.imguser);
			
			// The icon is set from the shared selection on every bind, because a recycled row may
			// still show another user's state.
			if(Addnewgroup.selectedIds.contains(userid)) {
				viewHolder.chck.setImageResource(R.drawable.checked);
			} else {
				viewHolder.chck.setImageResource(R.drawable.unchecked);
			}
			// Captured so the listener can flip this row's icon directly without a full rebind.
			final ImageView checkedimg = viewHolder.chck;
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					try {
						// For example, tapping user 7 when absent adds 7 and shows checked, and a
						// second tap removes 7 and shows unchecked.
						if(Addnewgroup.selectedIds.contains(userid)) {
							Addnewgroup.selectedIds.remove(userid);
							checkedimg.setImageResource(R.drawable.unchecked);
						} else {
							Addnewgroup.selectedIds.add(userid);
							checkedimg.setImageResource(R.drawable.checked);
						}
						
					} catch (Exception e) {
					}
					
				}
			});
		} catch (Exception e) {
		}

		// The animation comes from below when the position grew since the last bind, and from
		// above otherwise.
		Animation animation = AnimationUtils.loadAnimation(mContext,
				(position > lastPosition) ? R.anim.up_from_bottom
						: R.anim.down_from_top);
		convertView.startAnimation(animation);
		lastPosition = position;
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Resets lastPosition so the next binds animate as on first display.
		lastPosition = -1;
	}
	
	/**
	 * Puts tmp as the only child of layout, and makes a tap on layout open the chat fragment
	 * through LandingPage.selectFrag with bd.
	 */
	void addViewFunction(RelativeLayout layout, View tmp, final Bundle bd) {
		layout.removeAllViews();
		layout.addView(tmp);	
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				LandingPage.selectFrag(LandingPage.CHAT_FRAGMENT, bd);
			}
		});
	}
	
	/**
	 * Holds one row's child views for reuse when the row is recycled.
	 */
	static class ViewHolder {
		public TextView name;
		public TextView number;
		public RelativeLayout parent;
		public ImageView imguser;
		public ImageView chck;
		
	}
	
	

}
