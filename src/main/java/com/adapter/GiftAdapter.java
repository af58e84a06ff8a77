/*
 * Lists downloadable gifts. Each row shows a title, a description, a remote image and a download
 * button whose label depends on whether that gift's folder under Functions.gift_dir holds any
 * files. Pressing the button opens a confirmation dialog. On Yes, the label is reset and a
 * DownloadFile task is started for the gift id and the stored user id, with a timestamped temp zip
 * under Functions.parentDir, the gift folder as target and the row's button passed in. Rows
 * alternate background colours by position and slide in from a direction chosen by comparing with
 * lastPosition.
 */
package com.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.app.ive.RoundedImageView;
import com.tellenex.R;
import com.utils.DownloadFile;
import com.utils.Functions;
import com.utils.SharePrefs;
import com.volley.AppController;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class GiftAdapter extends BaseAdapter {
	private Activity mContext;
	ArrayList<JSONObject> list;
	View cell;
	
	private int lastPosition = -1;
	SharePrefs sp;
	
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	public GiftAdapter(Activity c, ArrayList<JSONObject> l) {
		mContext = c;
		list = l;
		sp = new SharePrefs(mContext);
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
			convertView = inflater.inflate(R.layout.row_gift, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.textView1);
			viewHolder.desc = (TextView) convertView.findViewById(R.id.textView3);
			viewHolder.download = (Button) convertView.findViewById(R.id.download);
			viewHolder.imguser = (RoundedImageView) convertView.findViewById(R.id.imageView1);
			viewHolder.parent = (RelativeLayout) convertView.findViewById(R.id.parent);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		try {			
			JSONObject jobj = list.get(position);
			// The gift id names both the local folder checked below and the gift requested from
			// the server.
			final String giftId = jobj.getString("gf_parent_id");
			viewHolder.name.setText(jobj.getString("gf_title"));
			viewHolder.desc.setText(jobj.getString("gf_description"));
			// The remote image is fetched through the shared Volley ImageLoader taken from
			// AppController.
			viewHolder.imguser.setImageUrl(jobj.getString("gf_image"), imageLoader);
			
			viewHolder.name.setClickable(false);
			viewHolder.desc.setClickable(false);
			viewHolder.imguser.setClickable(false);
			
			// Each gift has its own folder, named by its id, directly under Functions.gift_dir.
			final File giftDir = new File(Functions.gift_dir + File.separator + giftId);			
			try {
				// listFiles returns null when the folder is missing or not a directory, and the
				// resulting exception is caught and shown as "download". An empty folder is
				// deleted, which File.delete allows only for empty directories, and is also
				// labelled "download".
				if(giftDir.listFiles().length>0){					
					viewHolder.download.setText(mContext.getResources().getString(R.string.downloaded));
				}else{					
					giftDir.delete();
					viewHolder.download.setText(mContext.getResources().getString(R.string.download));
				}				
			} catch (Exception e) {				
				viewHolder.download.setText(mContext.getResources().getString(R.string.download));
			}				
			// A final copy lets the anonymous listeners reach the button this row held at bind
			// time.
			final Button finalDownload = viewHolder.download;
			// A new listener is set on every bind, so a recycled button always acts for the gift
			// now shown in its row.
			viewHolder.download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view){
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					String msg = mContext.getResources().getString(R.string.areYouSure);
					try {
						// The folder is checked again at click time, because files may have
						// arrived since the row was bound. A non-empty folder switches the message
						// to a replace warning, while a missing folder keeps the default question.
						if(giftDir.listFiles().length>0){						
							msg  = mContext.getResources().getString(R.string.already_present) + "\n" + mContext.getResources().getString(R.string.replace_current);							
						}					
					} catch (Exception e) {						
					}
			        builder.setMessage(msg)
			        	.setCancelable(true)
			            .setPositiveButton(mContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int id){
			                	
			        			try {
			        				// The label goes back to "download" before the new download
			        				// starts.
			        				finalDownload.setText(mContext.getResources().getString(R.string.download));
								} catch (Exception e) {
								}			        			
				        		// The current time in milliseconds gives each download its own
				        		// temp file name, unless two requests fall in the same
				        		// millisecond.
				        		String tmpLocation = Functions.parentDir + File.separator + System.currentTimeMillis() + "_tmp.zip";				        		
				        		// The request path is relative and carries the language id from
				        		// resources, the gift id and the member id read from SharePrefs.
				        		DownloadFile downloadFile = new DownloadFile(mContext, "download_gifts.php?txt_language_id=" + mContext.getResources().getString(R.string.lang_id) + "&txt_gift_id="  + giftId + "&txt_member_id=" + sp.getUserid(), tmpLocation, giftDir.getAbsolutePath(), finalDownload);
				        		downloadFile.execute();        			
			                }
			            })
			            .setNegativeButton(mContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int id){
			                    dialog.cancel();
			                }			                
			            });
			        AlertDialog alert = builder.create();
			        alert.show();  		
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// Even positions and odd positions get different backgrounds, so neighbouring rows stay
		// distinguishable.
		if(position % 2 == 0){
			viewHolder.parent.setBackgroundColor(Color.parseColor("#f7f7f7"));
		}else{
			viewHolder.parent.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		
		// A position past the last bound one means the user is scrolling down, so the row uses
		// up_from_bottom. For example, after binding 4, binding 5 uses up_from_bottom and binding
		// 3 uses down_from_top.
		Animation animation = AnimationUtils.loadAnimation(mContext,(position > lastPosition)? R.anim.up_from_bottom : R.anim.down_from_top);
        convertView.startAnimation(animation);
        // lastPosition is shared by all rows of this adapter, so each bind sets the direction for
        // the next one.
        lastPosition = position;
		return convertView;
	}

	class ViewHolder {
		public TextView name;
		public TextView desc;
		public RoundedImageView imguser;	
		public RelativeLayout parent;
		Button download;
	}	
}
