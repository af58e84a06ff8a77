/*
 * Lists recordings as rows built from JSON objects, showing the group name, user name, a "diff"
 * text and the group image fetched through the app's shared Volley ImageLoader. Tapping a row
 * hands the recording's "filename" URI to any app that views audio. Rows alternate background
 * colours and animate in from below or above depending on whether the position grew since the last
 * bind. That last position is tracked in lastPosition and reset by notifyDataSetChanged. A yes/no
 * dialog leads to finallyDelete, which runs an AsyncTask.
 */
package com.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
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

import com.android.volley.toolbox.ImageLoader;
import com.app.ive.RoundedImageView;
import com.tellenex.R;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;
import com.volley.AppController;

import java.util.ArrayList;

import org.json.JSONObject;

public class RecordedAdapter extends BaseAdapter {

	private Context mContext;
	ArrayList<JSONObject> list;
	View cell;
	SharePrefs sp;
	/**
	 * Position of the previously bound row, used to pick the entry animation; starting at -1 makes
	 * every first bind count as moving down.
	 */
	private int lastPosition = -1;
	int minus = 0;
	private ServerFunctions server;
	ImageLoader imgLoader = AppController.getInstance().getImageLoader();
	public RecordedAdapter(Context context, ArrayList<JSONObject> items) {
		mContext = context;
		list = items;
		server = new ServerFunctions(mContext);
		sp = new SharePrefs(mContext);
	}

	@Override
	public int getCount() {
		// One row per JSON object in the list supplied to the constructor.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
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
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.row_recorded, null);

			viewHolder.name = (TextView) convertView.findViewById(R.id.CustomTextView01);
			viewHolder.time = (TextView) convertView.findViewById(R.id.textView3);
			viewHolder.diff = (TextView) convertView.findViewById(R.id.tt);
			viewHolder.img = (RoundedImageView) convertView.findViewById(R.id.imageView1);
			viewHolder.parent = (RelativeLayout) convertView
					.findViewById(R.id.parent);
			viewHolder.delete = (ImageView) convertView.findViewById(R.id.imageView2);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			// The delete icon is hidden on every bind, including recycled rows.
			viewHolder.delete.setVisibility(View.GONE);
			final JSONObject jobj = list.get(position);
			// The required keys use getString, so a missing key throws, skips the click listener,
			// and leaves recycled text; colouring and animation below still run.
			String username =jobj.getString("username");
			String groupname = jobj.getString("groupname");
			String groupimg = jobj.getString("groupimg");
			final String filename = jobj.getString("filename");
			String files = "";
			String who = "";
			try {
				// The optional keys are read in their own try, so a row without them still binds;
				// they stay "" when absent.
				files = jobj.getString("onlyfile");
				who = jobj.getString("isadmin");
			} catch (Exception e) {
			}
			viewHolder.name.setText(groupname);
			viewHolder.time.setText(username);
			viewHolder.diff.setText(jobj.getString("diff"));
			// Loads the group image from its URL through the shared Volley ImageLoader taken from
			// AppController.
			viewHolder.img.setImageUrl(groupimg, imgLoader);
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					try {
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
							    Uri.parse(filename));
						intent.setDataAndType(Uri.parse(filename), "audio/*");
						mContext.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Rows are striped by parity, e.g. row 2 is light grey and row 3 white. This sits outside
		// the try, so even rows that failed to bind are coloured.
		if (position % 2 == 0) {
			viewHolder.parent.setBackgroundColor(Color.parseColor("#f7f7f7"));
		} else {
			viewHolder.parent.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		// Going down picks up_from_bottom, otherwise down_from_top, e.g. with lastPosition 7, row
		// 8 slides up and row 6 slides down.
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
		// After new data, lastPosition returns to -1 so the next binds animate from the bottom as
		// on first display.
		lastPosition = -1;
	}
	
	void addViewFunction(RelativeLayout layout, View tmp, Bundle bd,int groupId) {
		// Replaces every child of layout with the single view tmp.
		layout.removeAllViews();
		layout.addView(tmp);
	}
	
	/**
	 * Caches one row's child views in the row's tag.
	 */
	static class ViewHolder {
		TextView name;
		TextView diff;
		TextView time;
		RelativeLayout parent;
		RoundedImageView img;
		ImageView type;
		ImageView delete;
	}
	
	void confirmThenDelete(final String who) {
		// Builds a confirmation dialog; only the Yes button continues to finallyDelete with the
		// given who, and No just closes it.
		AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
		adb.setTitle(mContext.getResources().getString(R.string.delete));
		adb.setMessage(mContext.getResources().getString(R.string.areYouSure));
		adb.setIcon(android.R.drawable.ic_dialog_alert);
		adb.setPositiveButton(mContext.getResources().getString(R.string.yes), new AlertDialog.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	finallyDelete(who);
		    }});
		adb.setNegativeButton(mContext.getResources().getString(R.string.no), new AlertDialog.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {

		    } });
		adb.show();
	}
	
	
	void finallyDelete(final String who) {
		// The task runs on THREAD_POOL_EXECUTOR, so it can run alongside other AsyncTasks instead
		// of queueing on the serial default executor.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... arg0) {
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}

}
