/*
 * Feeds a ListView of recent private chats, where each list item is a JSONArray of contacts shown
 * as one row of tiles. The first row holds three tiles, the second four, and every later row five.
 * getView sizes each tile from LandingPage.screenWidth and fills it with the contact's name, a
 * local image file and an unread badge. A tap opens the chat fragment with the contact's JSON, and
 * LandingPage.recentClicked stops a second tap. A long press goes to
 * RecentGroupChatAdapter.longClick. The static verify and verifyBlocked methods start
 * VerifyBlockedTask and CheckBlockedTask, guarded by LandingPage.isBusyRecent, which those tasks
 * clear when they finish.
 */
package com.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.app.ive.ImageLoaderFile;
import com.app.ive.RoundedImg;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.tellenex.Splash;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.SharePrefs;
import com.volley.AppController;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecenchatAdapter extends BaseAdapter{

	private Activity mContext;
	/**
	 * One JSONArray per row; each element is a contact object with name, dialog_id, userid and
	 * optionally img and unread_count.
	 */
	ArrayList<JSONArray> list;	
	ImageLoaderFile imgLoaderFile;
	View cell;
	ConnectionClass cc;
	SharePrefs sp;
	private int lastPosition = -1;
	/**
	 * Subtracted from each tile width in getView; it is 0 here, so tiles take exactly screenWidth
	 * divided by the tile count.
	 */
	int minus=0;
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	boolean isBusy=false;
	/**
	 * The caller's list is kept by reference, not copied, so later changes to it show up when the
	 * list view redraws.
	 */
	public RecenchatAdapter(Activity context, ArrayList<JSONArray> members){
		this.mContext = context; 
		this.list = members;	
		isBusy=true;
		imgLoaderFile=new ImageLoaderFile(mContext);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cell = inflater.inflate(R.layout.recent_element,null);
		cc=new ConnectionClass(mContext);
		sp=new SharePrefs(mContext);
		
		
	}
	@Override
	public int getCount() {
		// One list row per JSONArray, not one per contact.
		return list.size();
	}
	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}
	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0, so row ids cannot tell rows apart.
		return 0;
	}
	
	/**
	 * Builds or refreshes one row. Every call resets slot visibility, sizes and placeholder
	 * images, because a recycled view may still carry another row's state.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		
		ViewHolder holder= null;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		getItemViewType(position);
		// ListView hands back a recycled view only from the same view type (see getItemViewType),
		// so row 0 and row 1 each get their own recycling pool.
		if (convertView == null) {
			 holder=new ViewHolder();
			convertView = inflater.inflate(R.layout.row_recent_five_elements_private, parent,false);
			
			holder.lr1 = (RelativeLayout) convertView.findViewById(R.id.lr1);
			holder.lr2 = (RelativeLayout) convertView.findViewById(R.id.lr2);
			holder.lr3 = (RelativeLayout) convertView.findViewById(R.id.lr3);
			holder.lr4 = (RelativeLayout) convertView.findViewById(R.id.lr4);
			holder.lr5 = (RelativeLayout) convertView.findViewById(R.id.lr5);
			
			holder.img1 = (RoundedImg) convertView.findViewById(R.id.imageView1);
			holder.txt1 =(TextView) convertView.findViewById(R.id.customTextView1);
			holder.msg1 =(TextView) convertView.findViewById(R.id.counter1);
			
			holder.img2 = (RoundedImg) convertView.findViewById(R.id.imageView2);
			holder.txt2 =(TextView) convertView.findViewById(R.id.customTextView2);
			holder.msg2 =(TextView) convertView.findViewById(R.id.counter2);
			
			holder.img3 = (RoundedImg) convertView.findViewById(R.id.imageView3);
			holder.txt3 =(TextView) convertView.findViewById(R.id.customTextView3);
			holder.msg3 =(TextView) convertView.findViewById(R.id.counter3);
			
			holder.img4 = (RoundedImg) convertView.findViewById(R.id.imageView4);
			holder.txt4 =(TextView) convertView.findViewById(R.id.customTextView4);
			holder.msg4 =(TextView) convertView.findViewById(R.id.counter4);
			
			holder.img5 = (RoundedImg) convertView.findViewById(R.id.imageView5);
			holder.txt5 =(TextView) convertView.findViewById(R.id.customTextView5);
			holder.msg5 =(TextView) convertView.findViewById(R.id.counter5);

			// The holder is stored on the view so recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		try {
			// len is how many tiles the row shows and wid is each tile's width in pixels. With
			// screenWidth 1080: row 0 gives 3 tiles of 360, row 1 gives 4 of 270, and later rows
			// give 5 of 216.
			int len=5;
			int wid=0;
			
			// Visibility is reset here on every call, because the catch below may have left slots
			// INVISIBLE on this recycled view.
			if (position==0) {
				
				len=3;
				wid=(LandingPage.screenWidth /3)-minus;
				holder.lr1.setVisibility(View.VISIBLE);
				holder.lr2.setVisibility(View.VISIBLE);
				holder.lr3.setVisibility(View.VISIBLE);
				// GONE takes tiles 4 and 5 out of the layout entirely; the catch below uses
				// INVISIBLE instead.
				holder.lr4.setVisibility(View.GONE);
				holder.lr5.setVisibility(View.GONE);
				
				
				
			}
			
			else if (position==1) {
				len=4;
				wid=(LandingPage.screenWidth /4)-minus;
				holder.lr1.setVisibility(View.VISIBLE);
				holder.lr2.setVisibility(View.VISIBLE);
				holder.lr3.setVisibility(View.VISIBLE);
				holder.lr4.setVisibility(View.VISIBLE);
				
				// Slot 4 is sized only in the four- and five-tile branches; in the three-tile row
				// it is GONE, so its height doesn't matter.
				holder.lr4.getLayoutParams().height=LandingPage.dptopixel50+wid;
				holder.lr4.requestLayout();
				
				
				holder.lr5.setVisibility(View.GONE);
			}
			
			else {
				
				len=5;
				wid=(LandingPage.screenWidth /5)-minus;
				holder.lr1.setVisibility(View.VISIBLE);
				holder.lr2.setVisibility(View.VISIBLE);
				holder.lr3.setVisibility(View.VISIBLE);
				holder.lr4.setVisibility(View.VISIBLE);
				
				
				holder.lr5.setVisibility(View.VISIBLE);
				
				holder.lr4.getLayoutParams().height=LandingPage.dptopixel50+wid;
				holder.lr5.getLayoutParams().height=LandingPage.dptopixel50+wid;
				
				holder.lr4.requestLayout();
				holder.lr5.requestLayout();
				}
			

			// Every tile is dptopixel50 taller than it is wide, which leaves room under the square
			// picture. For wid 216 that is 216 + dptopixel50.
			holder.lr1.getLayoutParams().height=LandingPage.dptopixel50+wid;
			holder.lr2.getLayoutParams().height=LandingPage.dptopixel50+wid;
			holder.lr3.getLayoutParams().height=LandingPage.dptopixel50+wid;
			
			
			holder.lr1.requestLayout();
			holder.lr2.requestLayout();
			holder.lr3.requestLayout();
			
			// The picture and the name view both become a square of wid minus dptopixel10. Hidden
			// slots are sized too, which does no harm.
			holder.img1.getLayoutParams().height=wid-LandingPage.dptopixel10;
			holder.img1.getLayoutParams().width=wid-LandingPage.dptopixel10;
			holder.txt1.getLayoutParams().height=wid-LandingPage.dptopixel10;
			holder.txt1.getLayoutParams().width=wid-LandingPage.dptopixel10;
			
			holder.img2.getLayoutParams().height=wid-LandingPage.dptopixel10;
			holder.img2.getLayoutParams().width=wid-LandingPage.dptopixel10;
			holder.txt2.getLayoutParams().height=wid-LandingPage.dptopixel10;
			holder.txt2.getLayoutParams().width=wid-LandingPage.dptopixel10;
			
			holder.img3.getLayoutParams().height=wid-LandingPage.dptopixel10;
			holder.img3.getLayoutParams().width=wid-LandingPage.dptopixel10;
			holder.txt3.getLayoutParams().height=wid-LandingPage.dptopixel10;
			holder.txt3.getLayoutParams().width=wid-LandingPage.dptopixel10;
			
			holder.img4.getLayoutParams().height=wid-LandingPage.dptopixel10;
			holder.img4.getLayoutParams().width=wid-LandingPage.dptopixel10;
			holder.txt4.getLayoutParams().height=wid-LandingPage.dptopixel10;
			holder.txt4.getLayoutParams().width=wid-LandingPage.dptopixel10;
			
			holder.img5.getLayoutParams().height=wid-LandingPage.dptopixel10;
			holder.img5.getLayoutParams().width=wid-LandingPage.dptopixel10;
			holder.txt5.getLayoutParams().height=wid-LandingPage.dptopixel10;
			holder.txt5.getLayoutParams().width=wid-LandingPage.dptopixel10;
			
			holder.img1.requestLayout();
			holder.txt1.requestLayout();
			holder.img2.requestLayout();
			holder.txt2.requestLayout();
			holder.img3.requestLayout();
			holder.txt3.requestLayout();
			holder.img4.requestLayout();
			holder.txt4.requestLayout();
			holder.img5.requestLayout();
			holder.txt5.requestLayout();
			
			
			// Reset to the placeholder first, so a recycled row never shows the previous row's
			// photo when this contact has no usable image.
			holder.img1.setImageResource(R.drawable.usrimg);
			holder.img2.setImageResource(R.drawable.usrimg);
			holder.img3.setImageResource(R.drawable.usrimg);
			holder.img4.setImageResource(R.drawable.usrimg);
			holder.img5.setImageResource(R.drawable.usrimg);
			
			// Throws if position is out of range; the outer catch then logs it and returns the row
			// as it stands.
			JSONArray jarray = list.get(position);
			// Runs len times whatever the array length is. If a five-tile row holds only 3
			// contacts, getJSONObject throws at i=3 and i=4, and the catch hides slots 4 and 5.
			for (int i = 0; i <len; i++) {
			try {
				JSONObject jobj= jarray.getJSONObject(i);
			    String name = jobj.getString("name");
				String pic = "";
				// img is optional; a missing key leaves pic empty and the placeholder stays.
				try {
					pic = jobj.getString("img");
				} catch (Exception e2) {
					pic = "";
				}
				final String dialogid = jobj.getString("dialog_id");
				final String userid = jobj.getString("userid");
				
				
					// pic is treated as a path on the device; if no file exists there it is
					// cleared, so DisplayImage is never called for a missing file.
					try
						{
						File f=new File(pic);
				    	if (!f.exists()) {
				    		pic="";
				    	}
				    }catch(Exception e)
				    {
				    	pic="";
				    }
					
					// Each tile gets its own bundle holding the contact's full JSON under "data",
					// which the chat fragment receives on a tap.
					final Bundle bundle = new Bundle();
					bundle.putString("data", jobj.toString());
					
					// Optional; a missing or non-integer unread_count counts as 0 and hides the
					// badge.
					int msgUnreadCount = 0;
					try {
				    	msgUnreadCount = jobj.getInt("unread_count");
					} catch (Exception e) {
						
					}
					
					
					// i picks the tile: entry 0 fills the lr1/img1/txt1/msg1 views, entry 1 fills
					// the set ending in 2, and so on up to 5.
					if (i==0){
						
						if (!pic.equals("")) {
							imgLoaderFile.DisplayImage(pic, holder.img1);
							
						}
						
						
						
							holder.txt1.setText(name);
							// INVISIBLE rather than GONE keeps the badge's space, so names line up
							// whether or not a count is shown.
							if (msgUnreadCount > 0) {
								holder.msg1.setText(String.valueOf(msgUnreadCount));
								holder.msg1.setVisibility(View.VISIBLE);
							}
							else{
								holder.msg1.setVisibility(View.INVISIBLE);
							}
							// A final copy so the anonymous listeners can animate this tile's
							// picture.
							final RoundedImg imageVw=holder.img1;
							holder.lr1.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									Log.e(Splash.TAG, "Clicked : "+LandingPage.recentClicked);
									
									// This adapter only ever sets the flag to true, so while it
									// stays true every further tap on any tile is ignored.
									if(!LandingPage.recentClicked) {
										LandingPage.recentClicked = true;
										imageVw.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.click_animation));
										// Opens the chat directly through the one-argument verify,
										// without a blocked-status check.
										verify(bundle);
									}
								
								}
							});
							
							// The long press passes this contact's dialog_id and userid, plus 0
							// and false, to RecentGroupChatAdapter.longClick. Any exception it
							// throws is swallowed.
							holder.lr1.setOnLongClickListener(new View.OnLongClickListener() {
									@Override
									public boolean onLongClick(View arg0)
									{
										imageVw.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.click_animation));
										try {
											RecentGroupChatAdapter.longClick(mContext,dialogid,0,false,userid);
										} catch (Exception e) {
											
										}
										// Returning true consumes the long press, so the tap
										// listener does not also fire.
										return true;
									}
								});		
					}else if (i==1){
						
					
							// Second tile: filled and wired the same way as the first, on the lr2
							// views.
							if (!pic.equals("")) {
					    		  imgLoaderFile.DisplayImage(pic, holder.img2);
					    	  }
							holder.txt2.setText(name);
							if (msgUnreadCount > 0) {
								holder.msg2.setText(String.valueOf(msgUnreadCount));
								holder.msg2.setVisibility(View.VISIBLE);
							}
							else{
								holder.msg2.setVisibility(View.INVISIBLE);
							}
							final RoundedImg imageVw=holder.img2;
							holder.lr2.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									Log.e(Splash.TAG, "Clicked : "+LandingPage.recentClicked);
									
									if(!LandingPage.recentClicked) {
										LandingPage.recentClicked = true;
										imageVw.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.click_animation));
										verify(bundle);
									}
								
								}
							});
						
							holder.lr2.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View arg0)
								{
									imageVw.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.click_animation));
									try {
										RecentGroupChatAdapter.longClick(mContext,dialogid,0,false,userid);
									} catch (Exception e) {
										
									}
									return true;
								}
							});		
							
						
					}else if (i==2){
						
						
							// Third tile, on the lr3 views; it is the last tile of the three-tile
							// first row.
							if (!pic.equals("")) {
					    		  imgLoaderFile.DisplayImage(pic, holder.img3);
					    	  }
							holder.txt3.setText(name);
							if (msgUnreadCount > 0) {
								holder.msg3.setText(String.valueOf(msgUnreadCount));
								holder.msg3.setVisibility(View.VISIBLE);
							}
							else{
								holder.msg3.setVisibility(View.INVISIBLE);
							}
							final RoundedImg imageVw=holder.img3;
							holder.lr3.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									Log.e(Splash.TAG, "Clicked : "+LandingPage.recentClicked);
									
									if(!LandingPage.recentClicked) {
										LandingPage.recentClicked = true;
										imageVw.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.click_animation));
										verify(bundle);
									}
								
								}
							});
							
							holder.lr3.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View arg0)
								{
									imageVw.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.click_animation));
									try {
										RecentGroupChatAdapter.longClick(mContext,dialogid,0,false,userid);
									} catch (Exception e) {
										
									}
									return true;
								}
							});		
								
						
					}else if (i==3){
						
						
							// Fourth tile, reached only when len is 4 or 5.
							if (!pic.equals("")) {
					    		  imgLoaderFile.DisplayImage(pic, holder.img4);
					    	  }
							holder.txt4.setText(name);
							if (msgUnreadCount > 0) {
								holder.msg4.setText(String.valueOf(msgUnreadCount));
								holder.msg4.setVisibility(View.VISIBLE);
							}
							else{
								holder.msg4.setVisibility(View.INVISIBLE);
							}
							final RoundedImg imageVw=holder.img4;
							holder.lr4.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									Log.e(Splash.TAG, "Clicked : "+LandingPage.recentClicked);
									
									if(!LandingPage.recentClicked) {
										LandingPage.recentClicked = true;
										imageVw.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.click_animation));
										verify(bundle);
									}
								
								}
							});
							
							holder.lr4.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View arg0)
								{
									imageVw.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.click_animation));
									try {
										RecentGroupChatAdapter.longClick(mContext,dialogid,0,false, userid);
									} catch (Exception e) {
										
									}
									return true;
								}
							});		
							
						
					}else if (i==4){
						
						
							// Fifth tile, reached only in rows after the second.
							if (!pic.equals("")) {
					    		  imgLoaderFile.DisplayImage(pic, holder.img5);
					    	  }
							holder.txt5.setText(name);
							if (msgUnreadCount > 0) {
								holder.msg5.setText(String.valueOf(msgUnreadCount));
								holder.msg5.setVisibility(View.VISIBLE);
							}
							else{
								holder.msg5.setVisibility(View.INVISIBLE);
							}
							final RoundedImg imageVw=holder.img5;
							holder.lr5.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									Log.e(Splash.TAG, "Clicked : "+LandingPage.recentClicked);
									
									if(!LandingPage.recentClicked) {
										LandingPage.recentClicked = true;
										imageVw.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.click_animation));
										verify(bundle);
									}
								
								}
							});
							
							holder.lr5.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View arg0)
								{
									imageVw.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.click_animation));
									try {
										RecentGroupChatAdapter.longClick(mContext,  dialogid, 0, false,userid);
									} catch (Exception e) {
										
									}
									return true;
								}
							});		
							
					}
					
				} catch (Exception e) {
				
					// hide the slot whose entry is missing or incomplete
					try {
						// INVISIBLE keeps the empty slot's width, so the remaining tiles stay in
						// their columns instead of spreading out.
						if (i==0) {
							holder.lr1.setVisibility(View.INVISIBLE);
						}
						else if (i==1) {
							holder.lr2.setVisibility(View.INVISIBLE);
						}
						else if (i==2) {
							holder.lr3.setVisibility(View.INVISIBLE);
						}
						else if (i==3) {
							holder.lr4.setVisibility(View.INVISIBLE);
						}
						else if (i==4) {
							holder.lr5.setVisibility(View.INVISIBLE);
						}
					} catch (Exception e2) {
					}
				}
			}
		}catch (Exception e) {
			// Any other failure is only logged, and the row is returned as far as it got.
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	/**
	 * Caches the views of one row. Slot n uses lrn as its container, imgn for the picture, txtn
	 * for the name and msgn for the unread badge.
	 */
	static class ViewHolder {
		RoundedImg img1;
		TextView txt1,msg1;
		
		RoundedImg img2;
		TextView txt2,msg2;
		
		RoundedImg img3;
		TextView txt3,msg3;
		
		RoundedImg img4;
		TextView txt4,msg4;
		
		RoundedImg img5;
		TextView txt5,msg5;
		
		
		LinearLayout msgicon;
		
		RelativeLayout lr1;
		RelativeLayout lr2;
		RelativeLayout lr3;
		RelativeLayout lr4;
		RelativeLayout lr5;
		RelativeLayout lr6;
	}
	
	
	@Override
	public int getViewTypeCount() {
		// Three types to match the three row shapes that getItemViewType returns.
		return 3;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Position 0 maps to type 0, position 1 to type 1, and every later row to type 2, so each
		// row shape is recycled only into rows of the same shape.
		if (position==0) {
			return 0;	
		}else if (position==1) {
			return 1;
		}else {
			return 2;
		}
	}
	
	
	
	/**
	 * Switches LandingPage to the chat fragment with the tile's bundle, with no block check and no
	 * busy flag.
	 */
	public static void verify(Bundle bundle){
		LandingPage.selectFrag(LandingPage.CHAT_FRAGMENT, bundle);
	
	}
	/**
	 * Sets LandingPage.isBusyRecent before starting the task; a call made while it is true does
	 * nothing. CheckBlockedTask clears the flag in onPostExecute.
	 */
	public static void verifyBlocked(Context cont,String friendId){
		if (!LandingPage.isBusyRecent) {
			LandingPage.isBusyRecent=true;
		
		
			SharePrefs sp=new SharePrefs(cont);
			new ConnectionClass(cont);
			new Functions(cont);
		    // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
		    // AsyncTasks on the default serial executor.
		    new CheckBlockedTask(sp, friendId, cont).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	/**
	 * Same guard as verifyBlocked, but it also shows a progress dialog and carries the chat
	 * bundle. VerifyBlockedTask dismisses that dialog and either prompts to unblock or opens the
	 * chat.
	 */
	public static void verify(Context cont, String friendId,Bundle bundle){
		
		if (!LandingPage.isBusyRecent) {
			Functions fn=new Functions(cont);
			// Shown only when the guard passes, so an ignored call leaves no dialog that the task
			// would have to dismiss.
			fn.showDialog();
			
			LandingPage.isBusyRecent=true;
			SharePrefs sp=new SharePrefs(cont);
			new ConnectionClass(cont);
			new Functions(cont);
		    new VerifyBlockedTask(sp, friendId, cont,bundle).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	
}
