/*
 * Binds a list of group members, each a JSON object with name, number, userid and img, into
 * row_members rows. The adapter is given the group's admin id, the dialog id and whether the
 * viewer is the admin, and getView uses them to choose what each row shows. The admin's row shows
 * the admin marker. For an admin viewer, every other row gets a tap action that asks for
 * confirmation and then calls ServerFunctions.updateGroupDialog with the dialog id and that
 * member's userid, after Functions.showDialog has been called. Pictures come from a local file
 * named after the member's userid.
 */
package com.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.ive.CustomTextView;
import com.app.ive.ImageLoaderFile;
import com.app.ive.RoundedImg;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.Functions;
import com.utils.ServerFunctions;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class AlreadyIMemberAdapter extends BaseAdapter {
	private Activity mContext;
	View cell;
	ArrayList<JSONObject> list;
	String you;
	private ImageLoaderFile imgLoader;
	String rUsure;
	int adminId, count;

	String dialogid;

	Functions function;

	ServerFunctions server;

	private int lastPosition = -1;
	boolean miAdmin;

	/**
	 * The "you" text and the delete confirmation text are read from resources once here; rUsure is
	 * searched for a [NAME] placeholder, which is filled with the member's name when a row is
	 * tapped.
	 */
	public AlreadyIMemberAdapter(Activity c, ArrayList<JSONObject> l,
			int adminId, String dialogid, int count, boolean miAdmin) {
		mContext = c;
		list = l;
		this.adminId = adminId;
		function = new Functions(mContext);
		you = c.getResources().getString(R.string.you);

		server = new ServerFunctions(mContext);
		rUsure = c.getResources().getString(
				R.string.are_you_sure_want_to_delete);
		this.dialogid = dialogid;
		this.count = count;
		this.miAdmin = miAdmin;

		imgLoader = new ImageLoaderFile(mContext);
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

	/**
	 * Reuses convertView and its cached ViewHolder when one is passed in; otherwise inflates
	 * row_members and stores the child views in the tag. A missing JSON key throws inside the try
	 * and is caught, so the row is still animated and returned but keeps whatever the earlier
	 * binding left on it.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {

			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.row_members, null);

			holder.name = (CustomTextView) convertView
					.findViewById(R.id.textView1);
			holder.thum = (RoundedImg) convertView
					.findViewById(R.id.imageView1);
			holder.number = (CustomTextView) convertView
					.findViewById(R.id.textView3);
			holder.is_admin = (CustomTextView) convertView
					.findViewById(R.id.imageView3);
			holder.add_del = (ImageView) convertView
					.findViewById(R.id.imageView4);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject jobj = list.get(position);
		try {

			final String nam = jobj.getString("name");
			String number = jobj.getString("number");
			final int userid = jobj.getInt("userid");
			String thum_url = jobj.getString("img");

			holder.name.setText(nam);

			holder.number.setText(number);
			// The picture is looked up as PROFILEPIC_FOLDER/<userid>.png, so userid 42 loads
			// 42.png from that folder.
			File file = new File(Functions.PROFILEPIC_FOLDER, userid + ".png");
			imgLoader.DisplayImage(file.getAbsolutePath(), holder.thum);

			// The admin's row never shows a delete action, whoever is viewing; a recycled row drops
			// the delete listener it may hold from another member.
			convertView.setOnClickListener(null);
			if (userid == adminId) {
				holder.is_admin.setVisibility(View.VISIBLE);
				holder.add_del.setVisibility(View.INVISIBLE);
			} else {
				if (miAdmin) {
					holder.is_admin.setVisibility(View.INVISIBLE);
					holder.add_del.setVisibility(View.VISIBLE);
					holder.add_del.setImageResource(R.drawable.delete);

					// Tapping a member row asks for confirmation before removing the member from the group
					convertView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							// Each listener captures its own nam and userid, so when a recycled
							// row is rebound it gets a fresh listener for the new member.
							String temp = rUsure.replace("[NAME]", nam);
							new AlertDialog.Builder(mContext)
									.setTitle(
											mContext.getResources().getString(
													R.string.areYouSure))
									.setMessage(temp)
									.setIcon(
											android.R.drawable.ic_dialog_alert)
									.setPositiveButton(
											mContext.getResources().getString(
													R.string.yes),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// Only the Yes button starts the removal; the No
													// button has a null listener and just closes the
													// dialog.
													function.showDialog();
													server.updateGroupDialog(
															dialogid, userid,
															true);
												}
											})
									.setNegativeButton(
											mContext.getResources().getString(
													R.string.no), null).show();

						}
					});

				} else {
					holder.is_admin.setVisibility(View.INVISIBLE);
					holder.add_del.setVisibility(View.INVISIBLE);
				}

			}

			// When the row's name equals the localized "you" string, the number is hidden, so the
			// viewer's own row shows only the name.
			if (nam.equals(you))
				holder.number.setVisibility(View.INVISIBLE);
			else
				holder.number.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The shared LandingPage.horizontalanim animation is started on every bound row, including
		// rows rebound while scrolling.
		convertView.startAnimation(LandingPage.horizontalanim);
		return convertView;
	}

	/**
	 * Child views of one row, kept as the row's tag so findViewById runs only when the row is
	 * first inflated.
	 */
	class ViewHolder {
		CustomTextView name;
		RoundedImg thum;

		CustomTextView number;

		ImageView add_del;
		CustomTextView is_admin;

	}
}
