/*
 * Shows call log entries as rows with a name, a picture, a call-kind icon, a direction icon and a
 * relative time. Each entry is a JSON object. For one-to-one entries (is_group "0") the picture
 * comes from a local file named after the userid. For group entries it comes from an imageurl
 * inside a JSON string that SharePrefs stores under the userid, and that image is loaded over the
 * network. A tap passes the entry's userid, name, group flag and dialog id to
 * Functions.showOptions. lastPosition chooses an upward or downward entry animation, and
 * notifyDataSetChanged resets it to -1.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.ive.ImageLoader;
import com.app.ive.ImageLoaderFile;
import com.app.ive.RoundedImg;
import com.tellenex.R;
import com.utils.Functions;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class CallLogAdapter extends BaseAdapter {
	private Activity mContext;
	View cell;
	ArrayList<JSONObject> list;
	SharePrefs sp;
	private ImageLoaderFile imgFile;

	private ServerFunctions server;

	ImageLoader imgLoader;

	int minus = 0;

	private int lastPosition = -1;

	public CallLogAdapter(Activity c, ArrayList<JSONObject> l) {
		mContext = c;
		list = l;
		server = new ServerFunctions(mContext);
		imgFile = new ImageLoaderFile(mContext);

		sp = new SharePrefs(mContext);
		imgLoader = new ImageLoader(mContext);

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
		final ViewHolder holder;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {

			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.row_call_list, null);

			holder.name = (TextView) convertView
					.findViewById(R.id.CustomTextView01);
			holder.time = (TextView) convertView.findViewById(R.id.textView3);
			holder.img = (RoundedImg) convertView.findViewById(R.id.imageView1);
			holder.imgType = (RoundedImg) convertView
					.findViewById(R.id.imageView11);
			holder.type = (ImageView) convertView.findViewById(R.id.call_type);

			holder.parent = (RelativeLayout) convertView
					.findViewById(R.id.parent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {

			final JSONObject jobj = list.get(position);

			String userid = jobj.getString("userid");
			String isgroup = jobj.getString("is_group");
			final String dialogid = jobj.getString("dialog_id");

			holder.name.setText(jobj.getString("name"));
			// The picture has its own try, so a failure here falls back to the usrimg drawable
			// without skipping the icons, time and click listener below.
			try {
				if (isgroup.equals("0")) {
					File picFile = new File(Functions.PROFILEPIC_FOLDER,
							userid + ".png");
					// When the file is missing the default drawable is set, so a recycled row does
					// not keep the previous contact's photo.
					if (picFile.exists())
						imgFile.DisplayImage(picFile.getAbsolutePath(),
								holder.img);
					else
						holder.img.setImageResource(R.drawable.usrimg);
				} else {
					// The stored value is parsed as JSON; a missing or unparsable value throws
					// into the catch below, which shows usrimg.
					JSONObject jobj1 = new JSONObject(sp
							.getGeneralString(userid));
					String url = "";
					try {
						url = jobj1.getString("imageurl");
					} catch (Exception e) {
					}

					// Without an imageurl the row loads usrimg.png from the server image path in
					// ConnectionClass.IMG_URL.
					if (url.equals(""))
						url = com.utils.ConnectionClass.IMG_URL + "usrimg.png";
					imgLoader.DisplayImage(url, holder.img);
				}

			} catch (Exception e) {

				e.printStackTrace();
				holder.img.setImageResource(R.drawable.usrimg);

			}

			String type = jobj.getString("calltype");
			// calltype "1" shows the call icon, "2" the attach icon, and any other value the
			// walkie icon.
			if (type.equals("1"))
				holder.imgType.setImageResource(R.drawable.chat_menu_call);
			else if (type.equals("2"))
				holder.imgType.setImageResource(R.drawable.chat_menu_attach);
			else
				holder.imgType.setImageResource(R.drawable.chat_menu_walkie);

			type = jobj.getString("type");
			// The same variable is reused for the direction: "3" shows received, "1" shows missed,
			// and any other value shows outgoing.
			if (type.equals("3"))
				holder.type.setImageResource(R.drawable.recieved);
			else if (type.equals("1"))
				holder.type.setImageResource(R.drawable.missed);
			else
				holder.type.setImageResource(R.drawable.outgoing);

			String dates = jobj.getString("calltime");

			// calltime is parsed as milliseconds since the epoch; a non-numeric value throws
			// NumberFormatException, which is caught below, so the row keeps its previous time
			// text and click listener.
			Date date = new Date(Long.parseLong(dates));
			holder.time.setText(Functions.getTimeDifference(date));

			convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					try {
						// The name is read from the JSON again at click time; a JSONException here
						// is only printed and no options are shown.
						Functions.showOptions(mContext, userid,
								jobj.getString("name"), isgroup,
								dialogid);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}

		catch (Exception e) {
			e.printStackTrace();
		}
		// Stripes alternate by position, light grey for even rows and white for odd rows, and are
		// applied even when binding failed.
		if (position % 2 == 0) {
			holder.parent.setBackgroundColor(Color.parseColor("#f7f7f7"));
		} else {
			holder.parent.setBackgroundColor(Color.parseColor("#ffffff"));

		}
		// Here you apply the animation when the view is bound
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
		lastPosition = -1;
	}

	static class ViewHolder {
		TextView name;
		TextView time;
		ImageView type;

		RoundedImg img;
		RoundedImg imgType;
		RelativeLayout parent;
	}

	/**
	 * Replaces whatever rl holds with the single view v.
	 */
	void addViewFunction(RelativeLayout rl, View v, Bundle b, int replyPosition) {
		rl.removeAllViews();
		rl.addView(v);

	}

}
