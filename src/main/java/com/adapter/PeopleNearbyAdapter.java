/*
 * Binds QuickBlox location records to list rows that show the user's name, distance, address, time
 * since the last update and a profile picture read from a local folder by user id. Addresses come
 * from the static array PeopleNearby.locationMap, indexed by row position. When a slot in that
 * array is null, the row shows a placeholder and asks Functions.getAddress to resolve that
 * position. Tapping a row first adds a contact if shared preferences hold JSON for that user id,
 * then opens Functions.showOptions for the user.
 */
package com.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.app.ive.ImageLoaderFile;
import com.app.ive.RoundedImg;
import com.quarevex.PeopleNearby;
import com.quickblox.location.model.QBLocation;
import com.tellenex.R;
import com.utils.Functions;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;
import com.volley.AppController;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class PeopleNearbyAdapter extends BaseAdapter {

	private Activity mContext;
	/**
	 * Backing rows, stored by reference from the constructor; row i must match slot i of
	 * PeopleNearby.locationMap because getView uses one position for both.
	 */
	ArrayList<QBLocation> list;
	private ImageLoaderFile imgLoader;
	private ServerFunctions server;
	private Functions function;
	View cell;
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	SharePrefs sp;
	private int lastPosition = -1;
	public PeopleNearbyAdapter(Activity context, ArrayList<QBLocation> items) {
		mContext = context;
		list = items;
		imgLoader = new ImageLoaderFile(mContext);
		function = new Functions(mContext);
		sp = new SharePrefs(mContext);
		server = new ServerFunctions(mContext);
	}

	@Override
	public int getCount() {
		// Row count follows the caller's list directly, so changes to it appear after the adapter
		// is told to refresh.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no item object or stable id here (null and 0 for every position), so callers
		// must read data from the list itself.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder viewHolder;
		// Child views are looked up only for a newly inflated row; the ViewHolder stored as the
		// tag lets a recycled row skip findViewById.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.row_peoplenearby, null);

			viewHolder.name = (TextView) convertView.findViewById(R.id.textView1);
			viewHolder.distance = (TextView) convertView.findViewById(R.id.textView31);
			viewHolder.address = (TextView) convertView.findViewById(R.id.textView3);
			viewHolder.imguser = (RoundedImg) convertView.findViewById(R.id.imageView1);
			viewHolder.parent = (RelativeLayout) convertView
					.findViewById(R.id.parent);
			viewHolder.lastupdated = (TextView) convertView.findViewById(R.id.imageView2);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			QBLocation jobj = list.get(position);
			final int userid = jobj.getUserId();
			String distanceText = "";
			try {
				// The status string is parsed as kilometres and shown with two decimals, e.g.
				// "3.14159" becomes "3.14 KM". A null or non-numeric status makes the parse throw,
				// and the distance stays blank.
				distanceText = String.format("%.2f", Float.parseFloat(jobj.getStatus()))+" KM";
			} catch (Exception e) {
			}
			TextView ad = viewHolder.address;
			ad.setVisibility(View.VISIBLE);
			Log.e("LOCATION", "Pos : "+position+" -- "+jobj+" -- "+jobj.getLatitude()+" -- "+jobj.getLongitude());
			String id = String.valueOf(jobj.getUserId());
			// A null slot means no address has been resolved yet. If locationMap is shorter than
			// the list, the index throws, and the outer catch leaves the row half-bound.
			if(PeopleNearby.locationMap[position] == null) {
					ad.setText(mContext.getResources().getString(R.string.no_address_available));
					function.getAddress(jobj.getLatitude(), jobj.getLongitude(),jobj.getUserId(), position);
			} else {
				ad.setText(PeopleNearby.locationMap[position]);
			}
			viewHolder.name.setText(jobj.getUser().getFullName());
			viewHolder.distance.setText(distanceText);
			// Shows the elapsed time since the record's updatedAt, as formatted by
			// Functions.getTimeDifference.
			viewHolder.lastupdated.setText(Functions.getTimeDifference(jobj.getUpdatedAt()));
			// The picture file is named after the user id, e.g. user 42 reads "42.png" inside
			// PROFILEPIC_FOLDER.
			File file = new File(Functions.PROFILEPIC_FOLDER,userid+".png");
			imgLoader.DisplayImage(file.getAbsolutePath(), viewHolder.imguser);
			
			// The listener is replaced on every bind and captures this row's userid and jobj, so a
			// recycled view acts for the user it currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					try {
						String imageName = userid+".png";
						File pp = new File(Functions.PROFILEPIC_FOLDER+ imageName);
						String fn = "";
						if(pp!=null && pp.exists()) {
							fn =pp.getAbsolutePath();
						}
						String fileid = "";
						try {
							if(jobj.getUser().getFileId()>0) {
								fileid = String.valueOf(jobj.getUser().getFileId());
							}
						} catch (Exception e) {
						}
						// Saved contact JSON is keyed by the user id; if it lacks "name" or
						// "number", getString throws, the catch below logs it, and showOptions is
						// not reached.
						String contactData = sp.getGeneralString(String.valueOf(userid));
						if(!contactData.equals("")) {
								JSONObject j = new JSONObject(contactData);
								Functions.addnewContact(mContext, j.getString("name"), j.getString("number"), null, null, null, null, null);
						}
						// Opens the options for this user, passing the id as text, the full name,
						// and the fixed values "0" and "".
						Functions.showOptions(mContext, userid+"", jobj.getUser().getFullName(), "0","");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				});
		} catch (Exception e) {
			// Any failure while binding is only logged, and the row is still returned with
			// whatever values it held from earlier use.
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Caches one row's child views in its tag, avoiding repeated lookups when the view is
	 * recycled.
	 */
	class ViewHolder {
		public TextView name;
		public TextView distance;
		public RelativeLayout parent;
		public RoundedImg imguser;
		public TextView address;
		public TextView lastupdated;
		
	}

}
