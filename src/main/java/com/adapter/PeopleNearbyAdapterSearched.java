/*
 * Binds a filtered subset of QuickBlox location records to the same row layout as the unfiltered
 * people-nearby list. Addresses are still cached in the full-size static array
 * PeopleNearby.locationMap, so a parallel index list maps each filtered row back to its slot
 * there. Lookups of missing addresses use that full-list slot, not the filtered position. Tapping
 * a row may add a saved contact from shared preferences and then opens Functions.showOptions for
 * that user.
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

public class PeopleNearbyAdapterSearched extends BaseAdapter {

	private Activity mContext;
	ArrayList<QBLocation> list;
	/**
	 * Parallel to list, where entry i is the locationMap slot for row i. For example, if the
	 * search keeps full rows 0 and 5, this holds [0, 5], and filtered row 1 reads locationMap[5].
	 * It needs at least as many entries as list, or get(position) throws inside the bind.
	 */
	ArrayList<Integer> listIndex;
	private ImageLoaderFile imgLoader;
	private Functions function;
	View cell;
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	SharePrefs sp;
	ServerFunctions server;
	private int lastPosition = -1;
	public PeopleNearbyAdapterSearched(Activity context, ArrayList<QBLocation> items,ArrayList<Integer> listIndex) {
		mContext = context;
		list = items;
		this.listIndex=listIndex;
		imgLoader = new ImageLoaderFile(mContext);
		function = new Functions(mContext);
		server = new ServerFunctions(mContext);
		sp = new SharePrefs(mContext);
	}

	@Override
	public int getCount() {
		// The row count comes from the filtered list, not listIndex, so both must be kept the same
		// length.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Every position returns null and id 0; callers read rows from the list itself.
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
		// A new row is inflated and its children located once, then the ViewHolder tag serves
		// later recycled uses.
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
				// The status is treated as kilometres, e.g. "0.5" shows as "0.50 KM". A null or
				// unparsable status leaves the distance empty.
				distanceText = String.format("%.2f", Float.parseFloat(jobj.getStatus()))+" KM";
			} catch (Exception e) {
			}
			TextView ad = viewHolder.address;
			ad.setVisibility(View.VISIBLE);
			Log.e("LOCATION", "Pos : "+position+" -- "+jobj+" -- "+jobj.getLatitude()+" -- "+jobj.getLongitude());
			String id = String.valueOf(jobj.getUserId());
			// listIndex maps the filtered row back to its slot in the full location cache
			if(PeopleNearby.locationMap[listIndex.get(position)] == null) {
					ad.setText(mContext.getResources().getString(R.string.no_address_available));
					// The lookup receives the full-list index, so the address is requested for the
					// same slot the unfiltered list would use for this user.
					function.getAddress(jobj.getLatitude(), jobj.getLongitude(),jobj.getUserId(), listIndex.get(position));
			} else {
				ad.setText(PeopleNearby.locationMap[listIndex.get(position)]);
			}
			viewHolder.name.setText(jobj.getUser().getFullName());
			viewHolder.distance.setText(distanceText);
			// Time since the location was last updated, formatted by Functions.getTimeDifference.
			viewHolder.lastupdated.setText(Functions.getTimeDifference(jobj.getUpdatedAt()));
			// The local picture path is built from the user id, e.g. "7.png" for user 7.
			File file = new File(Functions.PROFILEPIC_FOLDER,userid+".png");
			imgLoader.DisplayImage(file.getAbsolutePath(), viewHolder.imguser);
			
			// A fresh listener per bind captures this row's userid and jobj, so taps follow the
			// row's current content after recycling.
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
						// When preferences hold a non-empty JSON string under the user id, its
						// "name" and "number" are added as a contact. A missing key throws and
						// skips showOptions.
						String contactData = sp.getGeneralString(String.valueOf(userid));
						if(!contactData.equals("")) {
								JSONObject j = new JSONObject(contactData);
								Functions.addnewContact(mContext, j.getString("name"), j.getString("number"), null, null, null, null, null);
						}
						// Shows the options for the tapped user, passing the fixed values "0" and
						// "".
						Functions.showOptions(mContext, userid+"", jobj.getUser().getFullName(), "0","");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				});
		} catch (Exception e) {
			// Binding errors are logged, and the partly updated row is still returned.
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Holds the child views of one row so they can be reused with the row.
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
