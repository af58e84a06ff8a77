/*
 * Binds forum comments into row_comment rows and loads each author's picture with the
 * application-wide Volley ImageLoader held by AppController. The comment text and its
 * date-difference text arrive URL-encoded and are decoded with Uri.decode before display. A spam
 * icon lets the user report another member's comment through Functions.reportSpam with the forum
 * and comment ids. The icon is hidden on the user's own comments, and rows alternate between two
 * background colours.
 */
package com.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.app.ive.RoundedImageView;
import com.tellenex.R;
import com.utils.Functions;
import com.utils.SharePrefs;
import com.volley.AppController;

import java.util.ArrayList;

import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter {
	private Context mContext;

	private SharePrefs sp;

	ArrayList<JSONObject> list;
	Functions function;

	/**
	 * The single loader held by the AppController instance, fetched once when the adapter is
	 * created and passed to every row's setImageUrl.
	 */
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	private int lastPosition = -1;

	int minus = 0;

	public CommentAdapter(Context c, ArrayList<JSONObject> l) {

		sp = new SharePrefs(c);
		function = new Functions(c);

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
		final ViewHolder holder;

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {

			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.row_comment, null);

			holder.img = (RoundedImageView) convertView
					.findViewById(R.id.imageView1);

			holder.comment = (TextView) convertView
					.findViewById(R.id.customTextView221);
			holder.name = (TextView) convertView
					.findViewById(R.id.customTextView22);

			holder.spam = (ImageView) convertView.findViewById(R.id.imageView2);
			holder.commentDate = (TextView) convertView
					.findViewById(R.id.customTextView222);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {

			JSONObject jobj = list.get(position);

			final String forumId = jobj.getString("fc_frm_id");
			final String commentid = jobj.getString("fc_id");

			holder.img.setImageUrl(jobj.getString("mem_profileImage"),
					imageLoader);
			holder.name.setText(jobj.getString("member_name"));
			holder.comment.setText(Uri.decode(jobj.getString("fc_comment")));
			holder.commentDate.setText(Uri.decode(jobj
					.getString("fc_date_diff")));

			// Both author ids fall back to 0 when the key is missing or not a number, so a bad id
			// never stops the row from being bound.
			int m_quickblox_id = 0;
			try {
				m_quickblox_id = Integer.parseInt(jobj
						.getString("mem_quickblox_id"));
			} catch (Exception e) {
			}
			int m_local_server_id = 0;
			try {
				m_local_server_id = Integer
						.parseInt(jobj.getString("fc_mem_id"));
			} catch (Exception e) {
			}
			// Own comments cannot be reported as spam
			boolean ownComment = false;
			// A match on either id marks the comment as the user's own; for example,
			// sp.getUserid() of 7 and mem_quickblox_id "7" hide the spam icon even if fc_mem_id
			// differs.
			if (sp.getUserid() == m_quickblox_id) {
				ownComment = true;

			} else if (sp.getLocalServerId() == m_local_server_id) {
				ownComment = true;

			}

			if (ownComment) {
				holder.spam.setVisibility(View.GONE);

			} else {
				holder.spam.setVisibility(View.VISIBLE);
			}

			// The listener is attached even when the icon is hidden, and it captures this row's
			// forum and comment ids, so a recycled row reports the comment it now shows.
			holder.spam.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					function.reportSpam(forumId, commentid);

				}

			});

		}

		catch (Exception e) {
			e.printStackTrace();
		}

		// The stripe is applied to the whole row view, even rows light grey and odd rows white;
		// this adapter plays no entry animation.
		if (position % 2 == 0) {
			convertView.setBackgroundColor(Color.parseColor("#f7f7f7"));
		} else {
			convertView.setBackgroundColor(Color.parseColor("#ffffff"));

		}

		return convertView;

	}

	static class ViewHolder {
		TextView comment, name, commentDate;
		ImageView spam;
		RoundedImageView img;

	}

}
