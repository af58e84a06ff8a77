/*
 * Lists emotion entries, one JSON object per row, showing its "eb_title", "eb_description" and
 * "image" fields. Images load through the app-wide Volley ImageLoader. Rows reuse views through a
 * ViewHolder, alternate two background colours by position, and slide in from below or above,
 * depending on whether the position is past the last one drawn. Tapping a row passes the whole
 * object as a JSON string to LandingPage.selectFrag with EMOTION_DETAIL.
 */
package com.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.app.ive.RoundedImageView;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.volley.AppController;

import java.util.ArrayList;

import org.json.JSONObject;

public class EmotionAdapter extends BaseAdapter {
	private Activity mContext;
	ArrayList<JSONObject> list;
	/**
	 * Taken from the AppController singleton, so image loading and caching are shared with the
	 * rest of the app.
	 */
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	@Override
	public int getCount() {
		return list.size();
	}

	public EmotionAdapter(Activity cntxt, ArrayList<JSONObject> list) {
		this.mContext = cntxt;
		this.list = list;

	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; rows are read straight from list in getView.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Last row position drawn, -1 at first; it decides whether the next row animates up or down.
	 */
	private int lastPosition = -1;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			viewHolder = new ViewHolder();

			convertView = inflater.inflate(R.layout.row_emotion,
					null);

			viewHolder.name = (TextView) convertView.findViewById(R.id.textView1);
			viewHolder.desc = (TextView) convertView.findViewById(R.id.textView3);
			viewHolder.imguser = (RoundedImageView) convertView.findViewById(R.id.imageView1);
			viewHolder.parent = (RelativeLayout) convertView.findViewById(R.id.parent);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try {

			final JSONObject jobj = list.get(position);
			// Keys are read in order, and getString throws on a missing key, so binding stops at
			// the first absent field and the rest of this block is skipped.
			viewHolder.name.setText(jobj.getString("eb_title"));
			viewHolder.desc.setText(jobj.getString("eb_description"));
			viewHolder.imguser.setImageUrl(jobj.getString("image"), imageLoader);
			// The child views are made non-clickable so that taps fall through to the parent row's
			// listener.
			viewHolder.name.setClickable(false);
			viewHolder.desc.setClickable(false);
			viewHolder.imguser.setClickable(false);
			viewHolder.parent.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					try {
						Bundle bundle = new Bundle();
						// The whole object is serialized, so the detail screen receives every
						// field, not just the three shown here.
						bundle.putString("data", jobj.toString());
						LandingPage.selectFrag(LandingPage.EMOTION_DETAIL, bundle);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Even rows get a light grey and odd rows white. This runs outside the try, on every call,
		// so even a recycled view whose binding failed gets the colour for its new position.
		if (position % 2 == 0) {			
			viewHolder.parent.setBackgroundColor(Color.parseColor("#f7f7f7"));
		} else {
			viewHolder.parent.setBackgroundColor(Color.parseColor("#ffffff"));
		}

		// set animation
		Animation animation = AnimationUtils
				.loadAnimation(
						mContext,
						(position > lastPosition) ? R.anim.up_from_bottom
								: R.anim.down_from_top);
		// If the last row drawn was 2, row 3 slides up from the bottom and row 1 comes down from
		// the top.
		convertView.startAnimation(animation);
		lastPosition = position;

		return convertView;

	}

	View cell;

	class ViewHolder {
		public TextView name,desc;
		public RoundedImageView imguser;
		public RelativeLayout parent;
	}

}
