/*
 * Binds each JSON forum record in the list to a recycled row that shows its image, review and view
 * counts and title, and hides the report control on rows whose creator id matches one of the ids
 * kept in SharePrefs. getView reuses rows through a ViewHolder stored as the view's tag, so
 * inflating the layout and calling findViewById happen only when a new row is built. Tapping a row
 * hands the record's JSON text and its ownership flag to LandingPage.selectFrag for the forum
 * detail screen. Tapping the report control passes the forum id to Functions.reportSpam.
 */
package com.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.app.ive.RoundedImageView;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.Functions;
import com.utils.SharePrefs;
import com.volley.AppController;

import java.util.ArrayList;

import org.json.JSONObject;

public class ForumAllListAdapter extends BaseAdapter{
    ArrayList<JSONObject> list;
	View cell;
	private int lastPosition = -1;
	int minus = 0;
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	SharePrefs sp;
	private Context mContext;
	private Functions function;
	boolean my_forum;
	public ForumAllListAdapter(Context context,ArrayList<JSONObject> list,boolean my_forum) {
		sp=new SharePrefs(context);
		function=new Functions(context);
		mContext = context;
		this.list=list;
		this.my_forum = my_forum;
		cell = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.recent_element, null);
	}
	@Override
	public int getCount() {
		// The list is held by reference, so changes the caller makes to it show up here after
		// notifyDataSetChanged.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null convertView means no recycled row is available, so a new one is inflated and its
		// child views are cached in a holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.row_forum_my, null);
			holder.img = (RoundedImageView) convertView.findViewById(R.id.imageView1);
			holder.review = (TextView) convertView.findViewById(R.id.customTextView2);
			holder.view = (TextView) convertView.findViewById(R.id.customTextView21);
			holder.reportAb = (ImageView) convertView.findViewById(R.id.imageView2);
			holder.title = (TextView) convertView.findViewById(R.id.customTextView22);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// If any JSON key is missing, the exception is printed and the row keeps the values it
		// showed before, for any field not yet set.
		try {
			
			final JSONObject jobj=list.get(position);
			final String forumId=jobj.getString("frm_id");
			holder.img.setImageUrl(jobj.getString("frm_image"), imageLoader);
			holder.review.setText(mContext.getResources().getString(R.string.reviews)+" "+jobj.getString("comments"));
			holder.view.setText(mContext.getResources().getString(R.string.views)+" "+jobj.getString("frm_view_count"));
			// The title is stored percent-encoded and is decoded here, so "My%20Forum" is shown as
			// "My Forum".
			holder.title.setText(Uri.decode(jobj.getString("frm_title")));

			// If frm_created_by is missing or not an integer (for example "abc"), createdBy stays
			// 0, and the row counts as owned only if a stored id is also 0.
			int createdBy=0;
			try {
				createdBy=Integer.parseInt(jobj.getString("frm_created_by"));
			} catch (Exception e) {
			}
			
			// The forum is the user's own when it was created by either of the user's ids
			boolean ownForum=false;
			if(sp.getUserid()==createdBy){
				ownForum=true;
			}else if (sp.getLocalServerId()==createdBy) {
				ownForum=true;
			}else {
				ownForum=false;
			}
			// Both branches set the visibility because a recycled row may still carry the state
			// from its previous position.
			if(ownForum){
				holder.reportAb.setVisibility(View.GONE);
			}
			else{
				holder.reportAb.setVisibility(View.VISIBLE);
			}
			
			// The listener is set again on every bind so that it reports this position's forumId
			// and not the one the recycled row last held.
			holder.reportAb.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					function.reportSpam(forumId,"");
				}
			});

			// The detail screen gets the ownership worked out for this row, not the my_forum value
			// passed to the constructor.
			final boolean my_forum_final = ownForum;
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b=new Bundle();
					b.putString("data", jobj.toString());
					b.putBoolean("my_forum", my_forum_final);
					LandingPage.selectFrag(LandingPage.FORUM_DETAIL_DATA, b);
				}
			});
			
			
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		lastPosition = -1;
	}
	static class ViewHolder {
		RoundedImageView img;
		TextView review,view,title;
		ImageView reportAb;
	}
	/**
	 * Clears rl and makes view its only child.
	 */
	void addViewFunction(RelativeLayout rl,View view,Bundle b,int type){
		rl.removeAllViews();
		rl.addView(view);
	}

}
