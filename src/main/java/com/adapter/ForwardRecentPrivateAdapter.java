/*
 * Adapts a list of recent private chats for the forward-message screen. Each list item is a
 * JSONArray of contact objects, and getView lays out the first three, four or five of them as a
 * row of square cells, depending on the row position. Cell sizes come from
 * LandingPage.screenWidth. Each cell is filled with a name, a local image and an unread counter,
 * and tapping it passes that contact's dialog to Functions.forwardLogic along with the message
 * held by ForwardMessage. The static verify methods check on a background thread whether a friend
 * is blocked, guarded by the shared LandingPage.isBusyRecent flag, and then either open the chat
 * fragment or offer to unblock.
 */
package com.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.app.ive.ImageLoaderFile;
import com.app.ive.RoundedImg;
import com.quarevex.ViewPrivateProfile;
import com.tellenex.ForwardMessage;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.SharePrefs;
import com.volley.AppController;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForwardRecentPrivateAdapter extends BaseAdapter {

	/**
	 * Context used to inflate rows, load images and build the helper objects.
	 */
	private Context mContext;
	/**
	 * Each element is one row of contacts; getCount and getItem read straight from it. The list is
	 * held by reference, so the caller's later changes show up once the view is refreshed.
	 */
	ArrayList<JSONArray> list;
	private int lastPosition = -1;
	/**
	 * Subtracted from every cell width in getView; at 0 each cell gets exactly its share of the
	 * screen width.
	 */
	int minus=0;
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	boolean isBusy=false;
	/**
	 * Loads contact pictures from local file paths into the cell images.
	 */
	ImageLoaderFile imgLoaderFile;
	View cell;
	private Functions function;
	ConnectionClass cc;
	SharePrefs sp;
	/**
	 * Caches the views of one inflated row in the row's tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	static class ViewHolder{
		RelativeLayout lr1,lr2,lr3,lr4,lr5,lr6;
		RoundedImg img1,img2,img3,img4,img5;
		TextView txt1,txt2,txt3,txt4,txt5,msg1,msg2,msg3,msg4,msg5;
		LinearLayout msgicon;
	}
	/**
	 * The helpers are built once here and shared by every getView call and click listener of this
	 * adapter.
	 */
	public ForwardRecentPrivateAdapter(Context current,ArrayList<JSONArray> list){
		this.mContext=current;
		this.list = list;
		this.isBusy = true;
		
		imgLoaderFile = new ImageLoaderFile(mContext);
		cell = ((LayoutInflater) mContext.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.recent_element, null);
		
		function = new Functions(mContext);
		cc = new ConnectionClass(mContext);
		sp = new SharePrefs(mContext);
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int i) {
		return this.list.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
	    // Matches getItemViewType: one type for position 0, one for position 1 and one for every
	    // later position.
	    return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: position 0 gives type 0 (three cells), position 1 gives type 1 (four cells),
		// and position 5 gives type 2 (five cells). All types inflate the same layout, so a
		// recycled row keeps the visibility and sizes from its last use. That is why getView
		// resets them on every call.
		if (position == 0)
	        return 0;
	    if (position == 1)
	        return 1;
	    else
	        return 2;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		View row = view;
	    final ViewHolder holder;
	    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    int type=getItemViewType(position);
	    
	    // A new row is inflated only when the list offers none to recycle; otherwise the holder
	    // stored in the tag is reused.
	    if (row == null) {
	        holder = new ViewHolder();
	        row = inflater.inflate(R.layout.row_recent_five_elements_private, viewGroup, false);
	        
	        holder.lr1 = (RelativeLayout) row.findViewById(R.id.lr1);
	        holder.lr2 = (RelativeLayout) row.findViewById(R.id.lr2);
	        holder.lr3 = (RelativeLayout) row.findViewById(R.id.lr3);
	        holder.lr4 = (RelativeLayout) row.findViewById(R.id.lr4);
	        holder.lr5 = (RelativeLayout) row.findViewById(R.id.lr5);
	        
	        holder.img1 = (RoundedImg) row.findViewById(R.id.imageView1);
	        holder.txt1 = (TextView) row.findViewById(R.id.customTextView1);
	        holder.msg1 = (TextView) row.findViewById(R.id.counter1);
	        
	        holder.img2 = (RoundedImg) row.findViewById(R.id.imageView2);
	        holder.txt2 = (TextView) row.findViewById(R.id.customTextView2);
	        holder.msg2 = (TextView) row.findViewById(R.id.counter2);
	        
	        holder.img3 = (RoundedImg) row.findViewById(R.id.imageView3);
	        holder.txt3 = (TextView) row.findViewById(R.id.customTextView3);
	        holder.msg3 = (TextView) row.findViewById(R.id.counter3);
	        
	        holder.img4 = (RoundedImg) row.findViewById(R.id.imageView4);
	        holder.txt4 = (TextView) row.findViewById(R.id.customTextView4);
	        holder.msg4 = (TextView) row.findViewById(R.id.counter4);
	        
	        holder.img5 = (RoundedImg) row.findViewById(R.id.imageView5);
	        holder.txt5 = (TextView) row.findViewById(R.id.customTextView5);
	        holder.msg5 = (TextView) row.findViewById(R.id.counter5);
	        
	        row.setTag(holder);
	    } else {
	        holder = (ViewHolder)row.getTag();
	    }
	    int LRheight=0,LRwidth=0,LSheight=0,LSwidth=0;
	    int len=0;
	    int cwidth=0;
	    // Any failure in sizing or binding falls to the outer catch, and the row is returned as
	    // far as it was filled.
	    try {
	        // first row holds three entries, second row four, all others five
	        switch(type)
	        {
	            case 0:
	            	  len=3;
	            	  // Example with screenWidth 1080 and minus 0: type 0 gives cwidth 360, type 1
	            	  // gives 270 and type 2 gives 216. A visible cell is cwidth wide in effect,
	            	  // and cwidth plus dptopixel50 high.
	            	  cwidth=LandingPage.screenWidth/3;
	            	  cwidth=cwidth-minus;
	            	  holder.lr1.setVisibility(View.VISIBLE);
	      	        holder.lr2.setVisibility(View.VISIBLE);
	      	        holder.lr3.setVisibility(View.VISIBLE);
	      	        // Cells 4 and 5 are GONE rather than INVISIBLE, so the three visible cells
	      	        // take the whole row.
	      	        holder.lr4.setVisibility(View.GONE);
	      	        holder.lr5.setVisibility(View.GONE);
	                break;
	            case 1:
	            	  len=4;
	            	  cwidth=LandingPage.screenWidth/4;
	            	  cwidth=cwidth-minus;
	            	  holder.lr1.setVisibility(View.VISIBLE);
	      	        holder.lr2.setVisibility(View.VISIBLE);
	      	        holder.lr3.setVisibility(View.VISIBLE);
	      	        holder.lr4.setVisibility(View.VISIBLE);
	            	  // Only lr1 to lr3 are sized after the switch, so lr4 and lr5 get their
	            	  // heights here, in the cases where they are visible.
	            	  holder.lr4.getLayoutParams().height=LandingPage.dptopixel50+cwidth;
	            	  holder.lr4.requestLayout();
	      	        holder.lr5.setVisibility(View.GONE);
	                break;
	            default:
	            	  len=5;
	            	  cwidth=LandingPage.screenWidth/5;
	            	  cwidth=cwidth-minus;
	                  holder.lr1.setVisibility(View.VISIBLE);
	                  holder.lr2.setVisibility(View.VISIBLE);
	                  holder.lr3.setVisibility(View.VISIBLE);
	                  holder.lr4.setVisibility(View.VISIBLE);
	                  holder.lr5.setVisibility(View.VISIBLE);
	                  holder.lr4.getLayoutParams().height=LandingPage.dptopixel50+cwidth;
	                  holder.lr5.getLayoutParams().height=LandingPage.dptopixel50+cwidth;
	                  holder.lr4.requestLayout();
	                  holder.lr5.requestLayout();
	                break;
	        }
	       
	        // All four sizes are equal to cwidth.
	        LRheight=LRwidth=cwidth;
	        LSheight=LSwidth=cwidth;
	        // Example with cwidth 216: lr1 to lr3 become 216 plus dptopixel50 high.
	        holder.lr1.getLayoutParams().height=LRheight+LandingPage.dptopixel50;
	        holder.lr2.getLayoutParams().height=LRheight+LandingPage.dptopixel50;
	        holder.lr3.getLayoutParams().height=LRheight+LandingPage.dptopixel50;
	        holder.lr1.requestLayout();
	        holder.lr2.requestLayout();
	        holder.lr3.requestLayout();
	        
	        // Each image and name view is a square of cwidth minus dptopixel10. With cwidth 216
	        // that is 216 minus dptopixel10 on each side.
	        holder.img1.getLayoutParams().height=LSheight-LandingPage.dptopixel10;
	        holder.img1.getLayoutParams().width=LSheight-LandingPage.dptopixel10;
	        holder.txt1.getLayoutParams().height=LSheight-LandingPage.dptopixel10;
	        holder.txt1.getLayoutParams().width=LSwidth-LandingPage.dptopixel10;
	        holder.img2.getLayoutParams().height=LSheight-LandingPage.dptopixel10;
	        holder.img2.getLayoutParams().width=LSheight-LandingPage.dptopixel10;
	        holder.txt2.getLayoutParams().height=LSheight-LandingPage.dptopixel10;
	        holder.txt2.getLayoutParams().width=LSwidth-LandingPage.dptopixel10;
	        holder.img3.getLayoutParams().height=LSheight-LandingPage.dptopixel10;
	        holder.img3.getLayoutParams().width=LSheight-LandingPage.dptopixel10;
	        holder.txt3.getLayoutParams().height=LSheight-LandingPage.dptopixel10;
	        holder.txt3.getLayoutParams().width=LSwidth-LandingPage.dptopixel10;
	        holder.img4.getLayoutParams().height=LSheight-LandingPage.dptopixel10;
	        holder.img4.getLayoutParams().width=LSheight-LandingPage.dptopixel10;
	        holder.txt4.getLayoutParams().height=LSheight-LandingPage.dptopixel10;
	        holder.txt4.getLayoutParams().width=LSwidth-LandingPage.dptopixel10;
	        holder.img5.getLayoutParams().height=LSheight-LandingPage.dptopixel10;
	        holder.img5.getLayoutParams().width=LSheight-LandingPage.dptopixel10;
	        holder.txt5.getLayoutParams().height=LSheight-LandingPage.dptopixel10;
	        holder.txt5.getLayoutParams().width=LSwidth-LandingPage.dptopixel10;
	        
	        // requestLayout is needed because changing LayoutParams fields directly does not
	        // trigger a new layout pass.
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
	        
	        // Resetting to the placeholder first keeps a recycled row from showing the previous
	        // contact's picture when the new entry has no readable image file.
	        holder.img1.setImageResource(R.drawable.usrimg);
	        holder.img2.setImageResource(R.drawable.usrimg);
	        holder.img3.setImageResource(R.drawable.usrimg);
	        holder.img4.setImageResource(R.drawable.usrimg);
	        holder.img5.setImageResource(R.drawable.usrimg);
	        
	        JSONArray jarray = list.get(position);   
	        
	     
	        // Reads len entries even if the array holds fewer. A missing index makes getJSONObject
	        // throw, and the catch below hides that cell.
	        for(int i=0; i<len;i++){
	        	try{
		        	JSONObject jobj = jarray.getJSONObject(i);
		        	// name, dialog_id and userid are required, and a missing one hides the cell.
		        	// img and unread_count are optional and default to "" and 0.
		        	String usrname= jobj.getString("name");
		        	String url= "";
		        	try{
		        		url = jobj.getString("img");
		        	}
		        	catch(Exception e){
		        	}
		        	
		        	int count = 0;
		        	try{
		        		count = jobj.getInt("unread_count");
		        	}
		        	catch(Exception e){
		        	}
		        	final String dialogid = jobj.getString("dialog_id");
		        	// userid is not used further, but getString still throws when it is absent, so
		        	// it still decides whether the cell is shown.
		        	String userid = jobj.getString("userid");
		        	File f = null;
		        	// img is treated as a local file path. If no file exists there, url is cleared
		        	// and only the placeholder is shown.
		        	try{
		        		f  = new File(url);
		        		if(!f.exists()){
		        			url="";
		        		}
		        	}
		        	catch(Exception e){
		        		url="";
		        	}
		        	final Bundle bundle = new Bundle();
		        	bundle.putString("data", jobj.toString());
		        	// Index i picks the cell: entry 0 fills lr1, img1, txt1 and msg1, up to entry
		        	// 4 filling the fifth set.
		        	if(i==0){
		        		if(!url.equals(""))
		        			imgLoaderFile.DisplayImage(url, holder.img1);
			        	holder.txt1.setText(usrname);
			        	// The counter shows only for a positive count. INVISIBLE keeps its space,
			        	// so names stay aligned.
			        	if(count>0){
			        		holder.msg1.setText(String.valueOf(count));
			        		holder.msg1.setVisibility(View.VISIBLE);
			        	}
			        	else{
			        		holder.msg1.setVisibility(View.INVISIBLE);
			        	}
			        	
		        		final RoundedImg fimg=holder.img1;
		        		// The listener is replaced on every bind, so a recycled cell forwards to
		        		// the entry now shown in it. It captures this entry's dialogid and jobj.
		        		holder.lr1.setOnClickListener(new View.OnClickListener() {
		    				
		    				@Override
		    				public void onClick(View v) {
		    					// ForwardMessage.activity and ForwardMessage.jobjIncoming are
		    					// static fields read at tap time, so they must still be set when
		    					// the user taps.
		    					function.forwardLogic(ForwardMessage.activity,dialogid,ForwardMessage.jobjIncoming,false,jobj);
		    				}
		    			});
		        	}
		        	else if(i==1){
		        		if(!url.equals(""))
		        			imgLoaderFile.DisplayImage(url, holder.img2);
			        	holder.txt2.setText(usrname);
			        	if(count>0){
			        		holder.msg2.setText(String.valueOf(count));
			        		holder.msg2.setVisibility(View.VISIBLE);
			        	}
			        	else{
			        		holder.msg2.setVisibility(View.INVISIBLE);
			        	}
			        	
		        		final RoundedImg fimg=holder.img2;
		        		holder.lr2.setOnClickListener(new View.OnClickListener() {
		    				
		    				@Override
		    				public void onClick(View v) {
		    					function.forwardLogic(ForwardMessage.activity,dialogid,ForwardMessage.jobjIncoming,false,jobj);
		    				}
		    			});
		        	}
		        	else if(i==2){
		        		if(!url.equals(""))
		        			imgLoaderFile.DisplayImage(url, holder.img3);
			        	holder.txt3.setText(usrname);
			        	if(count>0){
			        		holder.msg3.setText(String.valueOf(count));
			        		holder.msg3.setVisibility(View.VISIBLE);
			        	}
			        	else{
			        		holder.msg3.setVisibility(View.INVISIBLE);
			        	}
			        	
		        		final RoundedImg fimg=holder.img3;
		        		holder.lr3.setOnClickListener(new View.OnClickListener() {
		    				
		    				@Override
		    				public void onClick(View v) {
		    					function.forwardLogic(ForwardMessage.activity, dialogid, ForwardMessage.jobjIncoming,false,jobj);
		    				}
		    			});
		        	}  
		        	
		        	else if(i==3){
		        		if(!url.equals(""))
		        			imgLoaderFile.DisplayImage(url, holder.img4);
			        	holder.txt4.setText(usrname);
			        	 if(count>0){
				        		holder.msg4.setText(String.valueOf(count));
				        		holder.msg4.setVisibility(View.VISIBLE);
				        	}
				        	else{
				        		holder.msg4.setVisibility(View.INVISIBLE);
				        	}
			        	
		        		final RoundedImg fimg=holder.img4;
		        		holder.lr4.setOnClickListener(new View.OnClickListener() {
		    				
		    				@Override
		    				public void onClick(View v) {
		    					function.forwardLogic(ForwardMessage.activity, dialogid, ForwardMessage.jobjIncoming,false,jobj);
		    				}
		    			});
		        	}
		        	else if(i==4){
		        		if(!url.equals(""))
		        			imgLoaderFile.DisplayImage(url, holder.img5);
			        	holder.txt5.setText(usrname);
			        	if(count>0){
			        		holder.msg5.setText(String.valueOf(count));
			        		holder.msg5.setVisibility(View.VISIBLE);
			        	}
			        	else{
			        		holder.msg5.setVisibility(View.INVISIBLE);
			        	}
			        	
		        		final RoundedImg fimg=holder.img5;
		        		holder.lr5.setOnClickListener(new View.OnClickListener() {
		    				
		    				@Override
		    				public void onClick(View v) {
		    					function.forwardLogic(ForwardMessage.activity, dialogid, ForwardMessage.jobjIncoming,false,jobj);
		    				}
		    			});
		        	}
		        	
	        	}
	        	catch(Exception e){
	        		// entry missing or malformed: hide its cell and go on with the next one
	        		try{
		        		// INVISIBLE keeps the failed cell's space, so the later cells keep their
		        		// places. The switch above sets the cell VISIBLE again on the next bind.
		        		if(i==0){
		        			holder.lr1.setVisibility(View.INVISIBLE);
		        		}
		        		else if(i==1)
		        			holder.lr2.setVisibility(View.INVISIBLE);
		        		else if(i==2)
		        			holder.lr3.setVisibility(View.INVISIBLE);
		        		else if(i==3)
		        			holder.lr4.setVisibility(View.INVISIBLE);
		        		else if(i==4)
		        			holder.lr5.setVisibility(View.INVISIBLE);
	        		}
	        		catch(Exception e1){
	        		}
	        	}
	        }
	        
	        	        
	    } 
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	    return row;
	}
	
	/**
	 * Opens the chat fragment with the given bundle straight away, without checking the block
	 * status.
	 */
	public static void verify(final Bundle bundle){
		LandingPage.selectFrag(LandingPage.CHAT_FRAGMENT,bundle);
	}
	/**
	 * Returns at once while isBusyRecent is set, so only one block check runs at a time across
	 * both checking methods. The flag is cleared in onPostExecute. A status of 1 asks the user
	 * whether to unblock: yes calls ViewPrivateProfile.blockFunction with no bundle, and no
	 * returns to the recent-chat fragment. Any other status does nothing.
	 */
	public static void verifyBlocked(final Context context,final String friendId){
		if(LandingPage.isBusyRecent) return;
		LandingPage.isBusyRecent=true;
		final SharePrefs sp = new SharePrefs(context);
		ConnectionClass cc = new ConnectionClass(context);
		Functions function = new Functions(context);
		new AsyncTask<Void, Void, Integer>(){

			@Override
			protected Integer doInBackground(Void... params) {
				try{
					JSONObject jsonData = new JSONObject();
					jsonData.put("txt_from_member_id", sp.getUserid()+"");
					jsonData.put("txt_to_member_id", friendId);
					String response = ConnectionClass.getJSONResponseFromPOSTURL("get_blocked_status.php", jsonData.toString());
					JSONObject jobj = new JSONObject(response);
					return Integer.parseInt(jobj.getString("status"));
				}
				catch(Exception e){
					e.printStackTrace();
				}
				return 0;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				try{
					// The flag is cleared before the dialog opens, so a new check can start while
					// the dialog is still shown.
					LandingPage.isBusyRecent=false;
					if(result==1){
						new AlertDialog.Builder(context)
				        .setTitle(context.getResources().getString(R.string.user_blocked_unblock_continue))
				        .setMessage(context.getResources().getString(R.string.areYouSure))
				        .setIcon(android.R.drawable.ic_dialog_alert)
				        .setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
									ViewPrivateProfile.blockFunction(context,friendId,context.getResources().getString(R.string.unblock_user),null);
				            }
				        })
				        .setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	LandingPage.selectFrag(LandingPage.RECENT_CHAT,null);
				            }
				        }).show();
					}
						
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}	
	/**
	 * Works like verifyBlocked but shows a progress dialog while the check runs, and passes the
	 * bundle along. A blocked friend gets the unblock prompt, where yes hands the bundle to
	 * blockFunction and no just closes it. Any other status opens the chat fragment with the
	 * bundle. When a check is already running, it returns before the progress dialog is shown.
	 */
	public static void verify(final Context context,final String friendId,final Bundle bundle){
		if(LandingPage.isBusyRecent) return;
		Functions function = new Functions(context);
		function.showDialog();
		LandingPage.isBusyRecent=true;
		final SharePrefs sp = new SharePrefs(context);
		ConnectionClass cc = new ConnectionClass(context);
		Functions f = new Functions(context);
		new AsyncTask<Void, Void, Integer>(){

			@Override
			protected Integer doInBackground(Void... params) {
				try{
					JSONObject jsonData = new JSONObject();
					jsonData.put("txt_from_member_id", sp.getUserid()+"");
					jsonData.put("txt_to_member_id", friendId);
					String response = ConnectionClass.getJSONResponseFromPOSTURL("get_blocked_status.php", jsonData.toString());
					JSONObject jobj = new JSONObject(response);
					return Integer.parseInt(jobj.getString("status"));
				}
				catch(Exception e){
					e.printStackTrace();
				}
				return 0;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				try{
					// The progress dialog from the start of verify is dismissed before the result
					// is looked at, so it also closes when the request failed.
					Functions.dismissDialog();
					LandingPage.isBusyRecent=false;
					if(result==1){
						new AlertDialog.Builder(context)
				        .setTitle(context.getResources().getString(R.string.user_blocked_unblock_continue))
				        .setMessage(context.getResources().getString(R.string.areYouSure))
				        .setIcon(android.R.drawable.ic_dialog_alert)
				        .setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
									ViewPrivateProfile.blockFunction(context,friendId,context.getResources().getString(R.string.unblock_user),bundle);
				            }
				        })
				        .setNegativeButton(context.getResources().getString(R.string.no), null).show();
					}
					else{
						// Reached for every status other than 1, including the 0 returned when the
						// request failed.
						LandingPage.selectFrag(LandingPage.CHAT_FRAGMENT,bundle);
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
