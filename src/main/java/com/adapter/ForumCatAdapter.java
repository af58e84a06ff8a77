/*
 * Adapter for the forum category list. Each item is a JSON object whose cat_name fills a row. A
 * tap passes the whole object as a JSON string under "data" to LandingPage.selectFrag with
 * FORUM_DETAILS. Rows are recycled, but their views are looked up by id on every bind, with no
 * holder.
 */
package com.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tellenex.LandingPage;
import com.tellenex.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Binds the forum categories (cat_id, cat_name) on the Forums categories tab. A tap opens that
 * category's forums (ForumListDetail reads cat_id and cat_name from "data").
 */
public class ForumCatAdapter extends BaseAdapter {

	/**
	 * Held by reference, so changes to it show only after notifyDataSetChanged.
	 */
	ArrayList<JSONObject> list;
	private Context mContext;

	public ForumCatAdapter(Context context, ArrayList<JSONObject> list) {
		mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay the same when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.row_forum_cat, null);
		}
		try {
			final JSONObject jobj = list.get(position);
			((TextView) convertView.findViewById(R.id.cat_name)).setText(jobj.getString("cat_name"));
			// Even positions get the dark background and odd positions the light one.
			convertView.setBackgroundColor(mContext.getResources().getColor(
					position % 2 == 0 ? R.color.list_background_dark : R.color.list_background_light));
			// Replaced on every bind so the click carries the JSON of the row shown now, not that
			// of the row this view first held.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("data", jobj.toString());
					LandingPage.selectFrag(LandingPage.FORUM_DETAILS, b);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
