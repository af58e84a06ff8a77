/*
 * Renders a grid of stickers three to a row for a group chat, where each list element is a
 * JSONArray of up to three image strings forming one row. getView reuses row views through a
 * ViewHolder kept in the view tag. On each call it makes all three slots visible and resizes them,
 * then inflates a fresh cell for each slot, loads its image and puts it in the slot. A slot with
 * no entry in the array is hidden when reading it throws. Tapping a cell sends that image through
 * static GroupChatFragment members, without any fragment instance. Rows slide in from below or
 * above depending on the last position drawn, and notifyDataSetChanged resets that tracking.
 */
package com.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.app.ive.ImageLoaderFile;
import com.app.ive.RoundedImg;
import com.quarevex.GroupChatFragment;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.Data_baseActivity;

import java.util.ArrayList;

import org.json.JSONArray;

public class EmoGiftAdapterGroup extends BaseAdapter {
	private Context mContext;
	ArrayList<JSONArray> list;
	int minus = 0;
	ArrayList<Boolean> inflated = new ArrayList<Boolean>();
	ImageLoaderFile imageLoader;

	/**
	 * Three arrays in the list give three rows, however many images each array holds.
	 */
	@Override
	public int getCount() {
		//List size is rows.
		return list.size();
	}

	public EmoGiftAdapterGroup(Context cntxt, ArrayList<JSONArray> list) {
		this.mContext = cntxt;
		this.list = list;
		imageLoader = new ImageLoaderFile(mContext);
		// Integer division: a 1080-pixel screen gives 360 per slot, and 1000 gives 333.
		eachWidth = LandingPage.screenWidth / 3;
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

	/**
	 * Last row position drawn, -1 before any; it sets the direction of the next row's animation.
	 */
	private int lastPosition = -1;
	int eachWidth;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The holder is created and tagged only when a row is first inflated; recycled rows read
		// it back from the tag.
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
			// Slots hidden for a shorter array on a recycled row are shown again before the new
			// data is applied.
			viewHolder.lr1.setVisibility(View.VISIBLE);
			viewHolder.lr2.setVisibility(View.VISIBLE);
			viewHolder.lr3.setVisibility(View.VISIBLE);
			// Slot height is the cell width plus LandingPage.dptopixel50; the params are edited in
			// place, so requestLayout is needed for them to apply.
			viewHolder.lr1.getLayoutParams().height = eachWidth + LandingPage.dptopixel50;
			viewHolder.lr2.getLayoutParams().height = eachWidth + LandingPage.dptopixel50;
			viewHolder.lr3.getLayoutParams().height = eachWidth + LandingPage.dptopixel50;
			viewHolder.lr1.requestLayout();
			viewHolder.lr2.requestLayout();
			viewHolder.lr3.requestLayout();

			try {
				final JSONArray jarray = list.get(position);
				// There are always three passes. getString throws past the end of the array, so a
				// one-image row hides lr2 and lr3 in the catch.
				for (int i = 0; i < 3; ++i) {

					try {
						inflater = (LayoutInflater) mContext
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// A new cell is inflated on every call, recycled rows included;
						// addViewFunction clears the slot's previous cell first.
						final View tmp = inflater.inflate(
								R.layout.row_emo_gift, null);
						final RoundedImg thum = (RoundedImg) tmp
								.findViewById(R.id.imageView);
						final String pic = jarray.getString(i);
						thum.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								try {
									// Setting the text and sending are in separate trys, so a
									// failure in the first does not stop the second.
									GroupChatFragment.mSendText.setText("Sticker");
								} catch (Exception e) {
								}
								try {
									GroupChatFragment.attachmentMessage(mContext,
											Data_baseActivity.TYPE_IMAGE, pic,
											"photo");
									// After sending, this runs whatever click handler the static
									// cancelemosticker view holds.
									GroupChatFragment.cancelemosticker.performClick();
								} catch (Exception e) {
								}
							}
						});
						Bundle bundle = new Bundle();
						bundle.putString("data", pic);
						// The thumbnail is a square dptopixel10 narrower than the slot.
						thum.getLayoutParams().height = eachWidth
								- LandingPage.dptopixel10;
						thum.getLayoutParams().width = eachWidth
								- LandingPage.dptopixel10;
						imageLoader.DisplayImage(pic, thum);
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
						// A failure anywhere in building this slot hides just that slot.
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

		// set animation
		Animation animation = AnimationUtils
				.loadAnimation(
						mContext,
						(position > lastPosition) ? R.anim.up_from_bottom
								: R.anim.down_from_top);
		// The row slides up from the bottom when its position is greater than lastPosition, and
		// otherwise comes down from the top.
		convertView.startAnimation(animation);
		lastPosition = position;

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// After the data changes, the next row drawn always counts as moving forward.
		lastPosition = -1;
	}

	View cell;

	static class ViewHolder {
		LinearLayout msgicon;
		RelativeLayout lr1, lr2, lr3;
	}

	void addViewFunction(RelativeLayout lr, View tmp, Bundle bundle,
			final int position) {
		// Removing old children keeps a recycled slot from holding more than one cell.
		lr.removeAllViews();
		lr.addView(tmp);
	}

}
