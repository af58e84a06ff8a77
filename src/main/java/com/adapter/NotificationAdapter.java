/*
 * Shows admin push messages as rows with alternating background colours. Each row has a coloured
 * circle holding the message's first letter, a shortened text and a relative time string. Tapping
 * a row passes the full, unshortened message to AdminMessage.showDetail. Each row's slide
 * direction depends on whether its position is past the last one bound, which is kept in
 * lastPosition.
 */
package com.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.app.ive.RoundedImg;
import com.quarevex.AdminMessage;
import com.tellenex.R;
import com.volley.AppController;

import java.util.ArrayList;

import org.json.JSONObject;

public class NotificationAdapter extends BaseAdapter {
	private Context mContext;
	ArrayList<JSONObject> list;
	private int lastPosition = -1;
	int minus =0;
	
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	public NotificationAdapter(Context c, ArrayList<JSONObject> l) {
		mContext = c;
		list = l;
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

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.row_notification, null);
			viewHolder.img = (RoundedImg) convertView.findViewById(R.id.imageView1);
			viewHolder.txt = (TextView) convertView.findViewById(R.id.customTextView221);
			viewHolder.dt = (TextView) convertView.findViewById(R.id.customTextView22);
			viewHolder.nn = (TextView) convertView.findViewById(R.id.nn);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		try {			
			JSONObject jobj = list.get(position);			
			final String message = jobj.getString("push_message");
			// The color field is parsed with Color.parseColor. An unparsable value throws, and the
			// catch skips the rest of the binding for this row.
			viewHolder.img.setBackgroundColor(Color.parseColor(jobj.getString("color")));			
			// An empty message makes substring(0, 1) throw, so the row keeps whatever its recycled
			// views last showed.
			viewHolder.nn.setText(message.substring(0, 1).toUpperCase());			
			viewHolder.txt.setText(getShort(message));
			viewHolder.dt.setText(jobj.getString("time_diff"));
			// The final message is captured here, so a tap always shows the complete text rather
			// than the shortened one.
			convertView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					AdminMessage.showDetail(message);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Here the whole row is coloured by parity, rather than an inner layout as in the gift
		// list.
		if(position % 2 == 0){
			convertView.setBackgroundColor(Color.parseColor("#f7f7f7"));
		}else{
			convertView.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		// A position past lastPosition means the list is scrolling down, so the row uses
		// up_from_bottom. Otherwise it uses down_from_top.
		Animation animation = AnimationUtils.loadAnimation(mContext,(position > lastPosition)? R.anim.up_from_bottom : R.anim.down_from_top);
        convertView.startAnimation(animation);
        
        lastPosition = position;
		return convertView;
	}

	static class ViewHolder {
		RoundedImg img;
		TextView txt;
		TextView dt;
		TextView nn;
	}
	/**
	 * Text over 60 characters is cut to its first 60 and given three dots. A 75-character message
	 * becomes 63 characters, while one of exactly 60 is left unchanged.
	 */
	String getShort(String s){
		if(s.length() > 60){
			s = s.substring(0, 60);
			s += "...";
		}
		return s;
	}
}
