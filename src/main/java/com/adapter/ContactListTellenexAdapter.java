/*
 * Lists contacts with a name, a number and a picture, and opens a conversation through
 * ServerFunctions.checkDialogAndMove when a row is tapped. getView reuses cached row views,
 * replaces each row's texts, picture and click listener from its JSON entry, and alternates the
 * backgrounds. lastPosition sets the entry animation direction: rows bound at a higher position
 * than the last one slide up, and the others slide down.
 */
package com.adapter;

import android.app.Activity;
import android.content.Context;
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
import com.tellenex.R;
import com.utils.Functions;
import com.utils.ServerFunctions;

import java.util.ArrayList;

import org.json.JSONObject;

public class ContactListTellenexAdapter extends BaseAdapter {

	private Activity mContext;

	View cell;
	ArrayList<JSONObject> list;

	private ImageLoaderFile imgLoader;

	private Functions function;

	ServerFunctions server;

	private int lastPosition = -1;

	public ContactListTellenexAdapter(Activity c, ArrayList<JSONObject> l) {
		mContext = c;
		list = l;
		imgLoader = new ImageLoaderFile(mContext);
		function = new Functions(mContext);

		server = new ServerFunctions(mContext);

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

			convertView = inflater.inflate(R.layout.row_contact, null);

			holder.name = (TextView) convertView.findViewById(R.id.textView1);
			holder.number = (TextView) convertView.findViewById(R.id.textView3);
		
			holder.imguser = (ImageView) convertView
					.findViewById(R.id.imageView1);
			holder.parent = (RelativeLayout) convertView
					.findViewById(R.id.parent);
			holder.img = (ImageView) convertView.findViewById(R.id.imageView2);
			

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {

			JSONObject jobj = list.get(position);
			// Only userid is required; a missing name, number or picture shows as empty, so the
			// row's texts and click listener are still replaced.
			String nam = jobj.optString("name");
			String number = jobj.optString("number");
			// userid is read with getString, so a missing userid throws into the catch; the row
			// then keeps its previous texts, stripe and listener but is still animated.
			final String userid = jobj.getString("userid");
			String pic = jobj.optString("img");
			// The img value is passed to the loader as it is, and the loader also runs when the
			// key is absent, so a recycled row's picture is replaced.
			imgLoader.DisplayImage(pic, holder.imguser);
			
			holder.name.setText(nam);
			holder.number.setText(number);

			// The second image view is hidden on every row of this list.
			holder.img.setVisibility(View.INVISIBLE);

			// Even positions get the dark list background and odd positions the light one; this
			// sits inside the try, so a row that fails to parse keeps its old stripe.
			if (position % 2 == 0) {
				holder.parent
						.setBackgroundColor(mContext.getResources().getColor(
								R.color.list_background_dark));
			} else {
				holder.parent
						.setBackgroundColor(mContext.getResources().getColor(
								R.color.list_background_light));

			}

			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {

					// Every tap passes the same fixed second and third arguments; only the userid
					// captured for this row differs.
					server.checkDialogAndMove(userid, "0", "");
				}
			});

		}

		catch (Exception e) {
			e.printStackTrace();
		}
		// Here you apply the animation when the view is bound
		Animation animation = AnimationUtils.loadAnimation(mContext,
				(position > lastPosition) ? R.anim.up_from_bottom
						: R.anim.down_from_top);
		// Slides the row up from the bottom when its position is past the last bound one,
		// otherwise down from the top; with no notifyDataSetChanged override here, lastPosition is
		// never reset.
		convertView.startAnimation(animation);
		lastPosition = position;
		return convertView;

	}

	/**
	 * Child views of one contact row, cached in the row's tag so that rebinding skips
	 * findViewById.
	 */
	class ViewHolder {
		TextView name;

		TextView number;
		ImageView img, imguser;

		RelativeLayout parent;
	}

}
