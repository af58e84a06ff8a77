/*
 * Renders a grid of stickers three to a row for a one-to-one chat, where each list element is a
 * JSONArray of up to three image strings forming one row. getView reuses row views through a
 * ViewHolder kept in the view tag. On each call it makes all three slots visible and resizes them,
 * then inflates a fresh cell for each slot, loads its image and puts it in the slot. A slot with
 * no entry in the array is hidden when reading it throws. Tapping a cell sends that image through
 * a ChatFragment instance and static ChatFragment views. Rows slide in from below or above,
 * depending on whether the position is greater than the last one drawn, and notifyDataSetChanged
 * resets that tracking.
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
import com.quarevex.ChatFragment;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.Data_baseActivity;

import java.util.ArrayList;

import org.json.JSONArray;

public class EmoGiftAdapter extends BaseAdapter {
	private Context mContext;
	ArrayList<JSONArray> list;
	int minus = 0;
	ArrayList<Boolean> inflated = new ArrayList<Boolean>();
	ImageLoaderFile imageLoader;

	/**
	 * An ArrayList of three arrays yields three rows, whatever number of images each array holds.
	 */
	@Override
	public int getCount() {
		//List size is rows.
		return list.size();
	}

	public EmoGiftAdapter(Context cntxt, ArrayList<JSONArray> list) {
		this.mContext = cntxt;
		this.list = list;
		imageLoader = new ImageLoaderFile(mContext);
		// Integer division, so 1080 gives 360 per slot, and 1000 gives 333 with the remainder
		// dropped.
		eachWidth = LandingPage.screenWidth / 3;
		// This one instance is shared by the click handler of every cell this adapter creates.
		chatFragment = new ChatFragment();
		cell = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.recent_element, null);
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; getView reads rows straight from list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Position of the last row drawn, -1 before any; it picks the direction of the next row's
	 * animation.
	 */
	private int lastPosition = -1;
	int eachWidth;
	ChatFragment chatFragment;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The holder is stored in the tag only when a row is first inflated, so recycled rows skip
		// the findViewById lookups.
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
			// A recycled row may have had slots hidden for a shorter array, so all three are shown
			// again before the new row's data is applied.
			viewHolder.lr1.setVisibility(View.VISIBLE);
			viewHolder.lr2.setVisibility(View.VISIBLE);
			viewHolder.lr3.setVisibility(View.VISIBLE);
			// Each slot is one cell width tall plus LandingPage.dptopixel50. The params are
			// changed in place, so requestLayout below is what makes the new height take effect.
			viewHolder.lr1.getLayoutParams().height = eachWidth + LandingPage.dptopixel50;
			viewHolder.lr2.getLayoutParams().height = eachWidth + LandingPage.dptopixel50;
			viewHolder.lr3.getLayoutParams().height = eachWidth + LandingPage.dptopixel50;
			viewHolder.lr1.requestLayout();
			viewHolder.lr2.requestLayout();
			viewHolder.lr3.requestLayout();

			try {
				final JSONArray jarray = list.get(position);
				// The loop always runs three times. getString throws for an index past the array's
				// end, so an array of two images leaves lr3 hidden by the catch below.
				for (int i = 0; i < 3; ++i) {

					try {
						inflater = (LayoutInflater) mContext
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// A new cell is inflated on every call, recycled rows included;
						// addViewFunction removes the slot's old cell first.
						final View tmp = inflater.inflate(
								R.layout.row_emo_gift, null);
						final String pic = jarray.getString(i);
						Bundle bundle = new Bundle();
						bundle.putString("data", pic);						
						final RoundedImg thum = (RoundedImg) tmp
								.findViewById(R.id.imageView);
						// The thumbnail is a square dptopixel10 smaller than the slot's width.
						thum.getLayoutParams().height = eachWidth
								- LandingPage.dptopixel10;
						thum.getLayoutParams().width = eachWidth
								- LandingPage.dptopixel10;
						imageLoader.DisplayImage(pic, thum);
						thum.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// Each step has its own try, so a failure setting the text does
								// not stop the attachment from being sent.
								try {
									ChatFragment.mSendText.setText("Sticker");
								} catch (Exception e) {
								}
								try {
									chatFragment.attachmentMessage(mContext,
											Data_baseActivity.TYPE_IMAGE, pic,
											"photo");
									// After the send, this runs whatever click handler the static
									// cancelemosticker view holds.
									ChatFragment.cancelemosticker.performClick();
								} catch (Exception e) {
								}
							}
						});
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
						// Any failure while building this slot, including a missing array entry,
						// hides only that slot.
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
		// If the previous row drawn was 4, row 5 slides up from the bottom and row 3 comes down
		// from the top.
		convertView.startAnimation(animation);
		lastPosition = position;

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// After a data change, the next row drawn counts as moving forward and slides up from the
		// bottom.
		lastPosition = -1;
	}

	View cell;

	static class ViewHolder {
		LinearLayout msgicon;
		RelativeLayout lr1, lr2, lr3;
	}

	void addViewFunction(RelativeLayout lr, View tmp, Bundle bundle,
			final int position) {
		// Clearing first keeps a recycled slot from stacking old cells under the new one.
		lr.removeAllViews();
		lr.addView(tmp);
	}

}
