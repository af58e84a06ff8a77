/*
 * Shows the stickers of an emotion three to a row. Each list element is a JSONArray of up to three
 * JSON objects, and each object's "em_image" URL is loaded through the app-wide Volley
 * ImageLoader. Slot sizes come from the static EmotionDetail.eachWidth, read at render time.
 * getView reuses rows through a ViewHolder, shows and resizes all three slots, then fills each
 * with a freshly inflated sticker cell whose name and message views are hidden. A slot whose
 * object cannot be read is hidden.
 */
package com.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.app.ive.CustomTextView;
import com.app.ive.RoundedImageView;
import com.quarevex.EmotionDetail;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.volley.AppController;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmotionStickersAdapter extends BaseAdapter {
	private Context mContext;
	ArrayList<JSONArray> list;
	int minus = 0;
	ArrayList<Boolean> inflated = new ArrayList<Boolean>();
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	/**
	 * The count is of rows, so three arrays give three rows whatever their lengths.
	 */
	@Override
	public int getCount() {
		//List size is rows.
		return list.size();
	}

	public EmotionStickersAdapter(Context cntxt, ArrayList<JSONArray> list) {
		this.mContext = cntxt;
		this.list = list;
		cell = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.recent_element, null);
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; getView reads rows directly from list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private int lastPosition = -1;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The holder is created and tagged only for a newly inflated row; recycled rows get it
		// back from the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();

			convertView = inflater.inflate(R.layout.row_recent_three_element_private,
					null);

			viewHolder.lr1 =  (RelativeLayout) convertView.findViewById(R.id.lr1);
			viewHolder.lr2 =  (RelativeLayout) convertView.findViewById(R.id.lr2);
			viewHolder.lr3 =  (RelativeLayout) convertView.findViewById(R.id.lr3);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			// A recycled row may have hidden slots from a shorter array, so all three are made
			// visible again first.
			viewHolder.lr1.setVisibility(View.VISIBLE);
			viewHolder.lr2.setVisibility(View.VISIBLE);
			viewHolder.lr3.setVisibility(View.VISIBLE);
			// EmotionDetail.eachWidth is read on every call, so its value at render time sets the
			// size. Each slot is that width plus LandingPage.dptopixel50 tall, and requestLayout
			// applies the edited params.
			viewHolder.lr1.getLayoutParams().height = EmotionDetail.eachWidth + LandingPage.dptopixel50;
			viewHolder.lr2.getLayoutParams().height = EmotionDetail.eachWidth + LandingPage.dptopixel50;
			viewHolder.lr3.getLayoutParams().height = EmotionDetail.eachWidth + LandingPage.dptopixel50;
			viewHolder.lr1.requestLayout();
			viewHolder.lr2.requestLayout();
			viewHolder.lr3.requestLayout();

			try {
				final JSONArray jarray = list.get(position);		
				// The loop always covers three slots. getJSONObject throws past the array's end or
				// for a non-object entry, and the catch then hides that slot.
				for (int i = 0; i < 3; ++i) {

					try {
						inflater = (LayoutInflater) mContext
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final View tmp = inflater.inflate(
								R.layout.sticker_element, null);
						// Only "em_image" is read for display, but the bundle below carries the
						// whole object as a JSON string.
						final JSONObject jobj = jarray.getJSONObject(i);
						final String pic = jobj.getString("em_image");
						Bundle bundle = new Bundle();
						bundle.putString("data", jobj.toString());						
						final RoundedImageView thum = (RoundedImageView) tmp
								.findViewById(R.id.imageView);
						final CustomTextView nm = (CustomTextView) tmp.findViewById(R.id.customTextView);
						final ImageView msg = (ImageView) tmp.findViewById(R.id.msg);
						// Only the image of each sticker cell is shown; its text and message icon
						// are hidden.
						msg.setVisibility(View.GONE);
						nm.setVisibility(View.GONE);
						// The thumbnail is a square dptopixel10 narrower than the slot.
						thum.getLayoutParams().height = EmotionDetail.eachWidth
								- LandingPage.dptopixel10;
						thum.getLayoutParams().width = EmotionDetail.eachWidth
								- LandingPage.dptopixel10;
						thum.setImageUrl(pic, imageLoader);
						if (i == 0) {
							addViewFunction(viewHolder.lr1, tmp, bundle,
									position);
						} else if (i == 1) {
							addViewFunction(viewHolder.lr2, tmp, bundle,
									position);
						} else if (i == 2) {
							addViewFunction(viewHolder.lr3, tmp, bundle,
									position);
						}

					} catch (Exception e) {
						// Unlike the other failure paths, this one logs the stack trace before
						// hiding the slot.
						e.printStackTrace();
						if (i == 0) {
							viewHolder.lr1.setVisibility(View.GONE);
						} else if (i == 1) {
							viewHolder.lr2.setVisibility(View.GONE);
						} else if (i == 2) {
							viewHolder.lr3.setVisibility(View.GONE);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;

	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		lastPosition = -1;
	}

	View cell;

	static class ViewHolder {
		LinearLayout msgicon;
		RelativeLayout lr1, lr2, lr3;
	}

	void addViewFunction(final RelativeLayout lr, View tmp, Bundle bundle,
			final int position) {
		// Clearing the slot first keeps a recycled row from holding an old sticker cell beside the
		// new one.
		lr.removeAllViews();
		lr.addView(tmp);
	}

}
