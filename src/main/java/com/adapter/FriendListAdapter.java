/*
 * Binds a list of friend JSON objects to cells that each show a name, a draggable thumbnail and an
 * unread-message badge. getView reuses recycled cells through the ViewHolder kept in the view tag
 * and reads each object's fields. It sizes the thumbnail and name views from LandingPage.eachWidth
 * and hands the image path to ImageLoaderFile. The drag area comes from the static
 * FriendList.dragArea and the entry animation from LandingPage.horizontalanim, and both are read
 * again on every bind.
 */
package com.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.app.ive.CustomTextView;
import com.app.ive.ImageLoaderFile;
import com.app.ive.RoundedImg;
import com.quarevex.FriendList;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.DraggableDot;
import com.volley.AppController;

import java.util.ArrayList;

import org.json.JSONObject;

public class FriendListAdapter extends BaseAdapter  {
	private Activity mContext;
	ArrayList<JSONObject> list;
	View cell;
	private int lastPosition = -1;
	private int each;

	private ImageLoaderFile imgLoadFile;
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	public FriendListAdapter(Activity c, ArrayList<JSONObject> l) {
		mContext = c;
		list = l;
		// Three quarters of the shared cell width. For an eachWidth of 200 this gives 150, so each
		// cell's thumbnail and name views become 150 minus LandingPage.dptopixel10 pixels square.
		each = LandingPage.eachWidth * 3 / 4;
		imgLoadFile = new ImageLoaderFile(mContext);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A layout is inflated only when the list has no recycled view to offer. Otherwise the
		// holder stored in the tag gives the child views without another findViewById pass.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.recent_element_mar, null);
			viewHolder.nm = (CustomTextView) convertView
					.findViewById(R.id.customTextView);

			viewHolder.thum = (DraggableDot) convertView
					.findViewById(R.id.imageView);

			viewHolder.count = (CustomTextView) convertView
					.findViewById(R.id.counter);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// If name, number, userid or img is missing, getString throws. The outer catch then skips
		// the rest of the binding for this row.
		JSONObject jobj = list.get(position);
		try {
			String nam = jobj.getString("name");
			String number = jobj.getString("number");
			String userid = jobj.getString("userid");
			int msgUnreadCount = 0;
			// unread_count is optional. If it is absent or not numeric, the count stays 0 and the
			// badge is hidden.
			try {				
				msgUnreadCount = jobj.getInt("unread_count");
			} catch (Exception e) {		
			}
			if(msgUnreadCount > 0){
				viewHolder.count.setText(String.valueOf(msgUnreadCount));
				viewHolder.count.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE rather than GONE keeps the badge's space in the layout, so cells with
				// and without a count stay aligned.
				viewHolder.count.setVisibility(View.INVISIBLE);
			}
			
			String pic = jobj.getString("img");
			viewHolder.thum.setDragArea(FriendList.dragArea);
			viewHolder.thum.getLayoutParams().height = each - LandingPage.dptopixel10;
			viewHolder.thum.getLayoutParams().width = each - LandingPage.dptopixel10;
			
			viewHolder.nm.getLayoutParams().height = each - LandingPage.dptopixel10;
			viewHolder.nm.getLayoutParams().width = each - LandingPage.dptopixel10;
			
			viewHolder.nm.setText(nam);
			imgLoadFile.DisplayImage(pic, viewHolder.thum);
			// The thumbnail carries the whole object's JSON text as its tag. On a recycled cell
			// this replaces the previous friend's tag.
			viewHolder.thum.setTag(jobj.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The shared animation starts on every bind, including cells scrolled back into view.
		convertView.startAnimation(LandingPage.horizontalanim);
		return convertView;
	}

	static class ViewHolder {
		CustomTextView nm;
		DraggableDot thum;
		CustomTextView count;
		RoundedImg shield;
	}

}
