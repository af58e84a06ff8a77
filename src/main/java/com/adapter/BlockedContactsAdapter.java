/*
 * Shows blocked contacts as rows with a name and a picture, and unblocks a contact when its row is
 * tapped. getView binds each JSON entry (userid, name and an optional img), alternates the row
 * backgrounds and plays an entry animation whose direction is chosen from lastPosition. A tap
 * calls unBlockFunction. That method posts the current user's id and the contact's id to
 * unblock_users.php on a background thread. On status "1" it removes the entry from
 * Blocked_Contacts.blockList and refreshes Blocked_Contacts.adapter. notifyDataSetChanged resets
 * lastPosition, so the rows bound after a data change animate as a fresh list.
 */
package com.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.ive.ImageLoader;
import com.app.ive.ImageLoaderFile;
import com.app.ive.RoundedImg;
import com.quarevex.Blocked_Contacts;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;

import java.util.ArrayList;

import org.json.JSONObject;

public class BlockedContactsAdapter extends BaseAdapter {

	View cell;
	ArrayList<JSONObject> list;

	ImageLoader imgLoader;
	SharePrefs sp;

	/**
	 * Position of the last bound row, used to choose the animation direction; -1 means nothing has
	 * been bound since the last data change, so row 0 then slides up from the bottom.
	 */
	private int lastPosition = -1;

	private Context mContext;

	private ImageLoaderFile imgLoaderFile;

	ServerFunctions server;

	Functions function;

	ConnectionClass cc;

	int minus = 0;

	private ImageLoaderFile imgFile;

	public BlockedContactsAdapter(Context c, ArrayList<JSONObject> l) {
		mContext = c;

		list = l;
		server = new ServerFunctions(mContext);
		imgFile = new ImageLoaderFile(mContext);
		sp = new SharePrefs(mContext);
		imgLoader = new ImageLoader(mContext);

		function = new Functions(mContext);
		cc = new ConnectionClass(mContext);

		imgLoaderFile = new ImageLoaderFile(mContext);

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

			convertView = inflater.inflate(R.layout.row_blocked_contact, null);

			holder.name = (TextView) convertView
					.findViewById(R.id.CustomTextView01);
			holder.img = (RoundedImg) convertView.findViewById(R.id.imageView1);
			holder.unblock = (Button) convertView
					.findViewById(R.id.imageView11);
			holder.parent = (RelativeLayout) convertView
					.findViewById(R.id.parent);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {

			final JSONObject jobj = list.get(position);

			final String userid = jobj.getString("userid");
			String name = jobj.getString("name");

			holder.name.setText(name);

			// img is optional: when the key is missing the catch leaves imgUrl at its initial
			// value, and the loader is still called so a recycled row's picture is replaced.
			String imgUrl = "";
			try {
				imgUrl = jobj.getString("img");
			} catch (Exception e) {
			}
			imgLoaderFile.DisplayImage(imgUrl, holder.img);

			// A new listener is set on each binding and captures this row's position and userid;
			// that position is the index later removed from Blocked_Contacts.blockList.
			convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {

					unBlockFunction(position, userid);

				}
			});

		}

		catch (Exception e) {
			e.printStackTrace();
		}
		// Even positions get the dark background and odd positions the light one, so rows 0, 2 and
		// 4 are dark. This runs outside the try, so an entry that fails to parse still gets its
		// stripe.
		if (position % 2 == 0) {
			holder.parent.setBackgroundColor(mContext.getResources().getColor(
					R.color.list_background_dark));
		} else {
			holder.parent.setBackgroundColor(mContext.getResources().getColor(
					R.color.list_background_light));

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
		// Reset after notifying observers, so the next binding pass starts again from -1 and every
		// row animates upward.
		lastPosition = -1;
	}

	class ViewHolder {
		TextView name;

		Button unblock;
		RoundedImg img;

		RelativeLayout parent;
	}

	/**
	 * Shows the progress dialog on the calling thread, then runs the request on AsyncTask's thread
	 * pool, so several unblock requests can be in flight at once.
	 */
	void unBlockFunction(final int position, final String userid) {

		{
			function.showDialog();
			AsyncTask<Void, Void, String> unblockTask = new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... arg0) {
					// Stays null when building or sending the request throws; onPostExecute then
					// fails to parse it and shows the unknown-error toast.
					String jsonResponse = null;
					try {
						JSONObject jsonData = new JSONObject();

						jsonData.put("txt_from_member_id", sp.getUserid() + "");
						jsonData.put("txt_to_member_id", userid);

						jsonResponse = ConnectionClass
								.getJSONResponseFromPOSTURL(
										"unblock_users.php",
										jsonData.toString());

					} catch (Exception e) {
						e.printStackTrace();
					}
					return jsonResponse;
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						// The dialog is dismissed before the response is parsed, so it closes on
						// success, on a failure status and on an unreadable response alike.
						Functions.dismissDialog();
						JSONObject jobj = new JSONObject(result);
						String status = jobj.getString("status");
						if (status.equals("1")) {
							Toast.makeText(mContext,
									jobj.getString("message"), 2000).show();
							// The entry is removed by its bound position from the activity's
							// static list, and the activity's static adapter is then refreshed,
							// which also resets its lastPosition.
							Blocked_Contacts.blockList.remove(position);
							Blocked_Contacts.adapter.notifyDataSetChanged();

						} else {
							Toast.makeText(
									mContext,
									mContext.getResources().getString(
											R.string.unknown_error), 2000)
									.show();
						}

					} catch (Exception e) {
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.unknown_error), 2000).show();

					}

				}

			};
			unblockTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
	}
}
