/*
 * Lists contacts who are not yet in a group dialog and lets the user add one. Each row shows a
 * name, a number and a profile picture. Tapping a row asks for confirmation, with the member's
 * name put into a text template. On Yes, it shows the Functions progress dialog and calls
 * ServerFunctions.updateGroupDialog with the dialog id and the member's user id. The dialog id,
 * the template and both helpers are fixed at construction and shared by every row.
 */
package com.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.app.ive.CustomTextView;
import com.app.ive.ImageLoaderFile;
import com.app.ive.RoundedImg;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.Functions;
import com.utils.ServerFunctions;
import com.volley.AppController;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class NotInGroupMemberAdapter extends BaseAdapter {
	private Activity mContext;
	ArrayList<JSONObject> list;
	String dialogid;
	View cell;
	String rUsure;
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	private ImageLoaderFile imgLoader;
	private int lastPosition = -1;

	private Functions function;
	private ServerFunctions server;

	public NotInGroupMemberAdapter(Activity c, ArrayList<JSONObject> l, String d) {
		mContext = c;
		list = l;
		dialogid = d;
		imgLoader = new ImageLoaderFile(mContext);
		function = new Functions(mContext);
		server = new ServerFunctions(mContext);
		// The template contains the marker [NAME], which is replaced with the tapped member's name
		// at click time.
		rUsure = mContext.getResources().getString(R.string.are_you_sure_want_to_add);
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
			convertView = inflater.inflate(R.layout.row_members, null);
			viewHolder.name = (CustomTextView) convertView.findViewById(R.id.textView1);
			viewHolder.thum = (RoundedImg) convertView.findViewById(R.id.imageView1);
			viewHolder.number = (CustomTextView) convertView.findViewById(R.id.textView3);
			viewHolder.is_admin = (CustomTextView) convertView.findViewById(R.id.imageView3);
			viewHolder.add_del = (ImageView) convertView.findViewById(R.id.imageView4);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		JSONObject jobj = list.get(position);
		try {
			final String nam = jobj.getString("name");
			String number = jobj.getString("number");
			// userid must be numeric. If it is not, getInt throws and the rest of the binding is
			// skipped, including replacing the row's click listener.
			final int userid = jobj.getInt("userid");
			String pic = jobj.getString("img");
			viewHolder.name.setText(nam);
			viewHolder.number.setText(number);

			// img holds a local file path that is decoded directly. An empty string skips the
			// decode, and the picture is then loaded through ImageLoaderFile below.
			if (!pic.equals("")) {
				viewHolder.thum.setImageBitmap(BitmapFactory.decodeFile(pic));
			}
			// Every row here is someone who can be added, so the admin marker is hidden and the
			// add icon is always shown.
			viewHolder.is_admin.setVisibility(View.INVISIBLE);

			viewHolder.add_del.setVisibility(View.VISIBLE);
			viewHolder.add_del.setImageResource(R.drawable.add);
			// The profile picture file is named by user id, so user 57 maps to 57.png inside
			// Functions.PROFILEPIC_FOLDER.
			File file = new File(Functions.PROFILEPIC_FOLDER, userid + ".png");

			imgLoader.DisplayImage(file.getAbsolutePath(), viewHolder.thum);

			// The listener is set on the whole row and replaced on each bind, so a recycled row
			// acts for the member it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String temp = rUsure.replace("[NAME]", nam);
					new AlertDialog.Builder(mContext)
							.setTitle(mContext.getResources().getString(R.string.areYouSure))
							.setMessage(temp).setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(mContext.getResources().getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// The progress dialog is shown before the server call
											// is made, with false passed as the last argument.
											function.showDialog();
											server.updateGroupDialog(dialogid, userid, false);
										}

									})
							.setNegativeButton(mContext.getResources().getString(R.string.no), null).show();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The same LandingPage animation instance is started on every bind.
		convertView.startAnimation(LandingPage.horizontalanim);
		return convertView;
	}

	static class ViewHolder {

		CustomTextView name;
		RoundedImg thum;

		CustomTextView number;
		CustomTextView is_admin;
		ImageView add_del;
	}

}
