/*
 * Feeds a cover-flow widget from a list of JSON objects, showing each as a square CoverLayout
 * whose image is loaded from the object's "img" value by an ImageLoaderFileSquare.
 * getCoverFlowItem reuses the view it is handed back when there is one, and otherwise builds a new
 * square sized from the screen width read in the constructor.
 */
package com.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.app.ive.CoverLayout;
import com.app.ive.ImageLoader;
import com.app.ive.ImageLoaderFileSquare;

import java.util.ArrayList;

import org.json.JSONObject;

public class CoverFlowAdapter extends FancyCoverFlowAdapter {

	ImageLoader imageLoader;
	private ArrayList<JSONObject> list;
	private ImageLoaderFileSquare imgLoaderFile;
	Context cntxt;
	int widthPixels;
	@Override
	public int getCount() {
		return list.size();
	}

	public CoverFlowAdapter(Context cntxt, ArrayList<JSONObject> list) {
		this.imgLoaderFile = new ImageLoaderFileSquare(cntxt);
		this.list = list;
		this.cntxt = cntxt;
		// Read once here, so every newly built item uses the screen width as it was when the
		// adapter was created.
		this.widthPixels = cntxt.getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public long getItemId(int i) {
		// The position itself serves as the id.
		return i;
	}

	@Override
	public View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup) {

		CoverLayout customViewGroup = null;

		try {
			// A reused view is cast without a check; if the cast throws, the outer catch leaves
			// customViewGroup null and null is returned.
			if (reuseableView != null) {
				customViewGroup = (CoverLayout) reuseableView;
			} else {
				customViewGroup = new CoverLayout(viewGroup.getContext());
				// Each new item is a square half the screen width, e.g. 1080 pixels gives 540 by
				// 540.
				customViewGroup.setLayoutParams(new FancyCoverFlow.LayoutParams((int) (widthPixels*0.5), (int) (widthPixels*0.5)));
			}
			JSONObject jobj = list.get(i);
			String pic = "";
			try {
				// An absent "img" key throws here; the exception is swallowed, pic keeps its
				// initial value, and the loader is still called below.
				pic = jobj.getString("img");
			} catch (Exception e) {
			}
			imgLoaderFile.DisplayImage(pic, customViewGroup.getImageView());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return customViewGroup;
	}

	@Override
	public JSONObject getItem(int position) {
		return list.get(position);
	}

}
