/*
 * Shows another member's profile, parsed from a JSON string passed in the fragment arguments under
 * "data", and lets the user mail, call, block or unblock that member. onCreateView fills the
 * labels and attaches the click handlers. The static loadButtonTxt asks get_blocked_status.php for
 * the block state and sets the action button to the block or the unblock label. confirmAndBlock
 * asks the user to confirm, then calls blockFunction, which picks the block or unblock endpoint
 * from that label and reloads it on success. The static action and jobj fields link instance and
 * static code, so those methods act on the most recently created view.
 */
package com.quarevex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.ive.CustomTextView;
import com.app.ive.ImageLoaderFile;
import com.app.ive.RoundedImg;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.SharePrefs;

import java.util.Date;

import org.json.JSONObject;

public class ViewPrivateProfile extends Fragment{
	
	private View view;

	RoundedImg img;
	private static SharePrefs sp;
	CustomTextView title,name,status, email,phone,lastseen,membersince;
	LinearLayout phoneLr;
	LinearLayout forwardmail;
	private ImageLoaderFile imgFile;
	public static Functions function;
	public static TextView action;
	static ConnectionClass cc;
	private LinearLayout llMainHolder;
	Bundle bundle;
	
	/**
	 * Static, so the click handlers and confirmAndBlock read the profile most recently opened by
	 * any instance.
	 */
	static JSONObject jobj;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			imgFile = new ImageLoaderFile(getActivity());
			sp = new SharePrefs(getActivity());
			cc = new ConnectionClass(getActivity());
			function = new Functions(getActivity());
			view = inflater.inflate(R.layout.fragment_view_profile_private, container, false);
			
			action = (TextView)view.findViewById(R.id.action);
			img = (RoundedImg) view.findViewById(R.id.imageView1);
			name		= (CustomTextView)view.findViewById(R.id.customTextView22);
			title		= (CustomTextView)view.findViewById(R.id.title);
			status		= (CustomTextView)view.findViewById(R.id.customTextView221);
			email		= (CustomTextView)view.findViewById(R.id.email);
			phone		= (CustomTextView)view.findViewById(R.id.phone);
			lastseen	= (CustomTextView)view.findViewById(R.id.last_seen);
			membersince		= (CustomTextView)view.findViewById(R.id.member_since);
			llMainHolder		= (LinearLayout) view.findViewById(R.id.llMainHolder);
			
			phoneLr	= (LinearLayout)view.findViewById(R.id.phonelr);
			forwardmail	= (LinearLayout)view.findViewById(R.id.forwardmail);
			bundle = getArguments();
			// The arguments must carry "data" as a JSON string; a missing key or bad JSON throws
			// here and skips the rest of setup, leaving the view unfilled and without listeners.
			jobj = new JSONObject(bundle.getString("data"));
			
			// created_at and last_seen hold epoch milliseconds as strings; a non-numeric value
			// throws and ends setup at the catch below.
			long datemilis = Long.parseLong(jobj.getString("created_at"));
			Date date =  new  Date(datemilis);
			String outDate = Functions.getTimeDifferenceFullWord(getActivity(), date);
			
			long datemilisforlast = Long.parseLong(jobj.getString("last_seen"));
			Date datelastseen =  new  Date(datemilisforlast);
			String lastdate = Functions.getTimeDifferenceFullWord(getActivity(), datelastseen);
			
			title.setText(jobj.getString("name"));
			name.setText(jobj.getString("name"));
			status.setText(jobj.getString("status_msg"));
			phone.setText(jobj.getString("number"));
			email.setText(jobj.getString("email"));
			membersince.setText(outDate);
			lastseen.setText(lastdate);
			
			forwardmail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					try {
						// dialog_id is read when the user clicks, not when the view is built, and
						// any failure is ignored.
						function.sendMail(jobj.getString("dialog_id"));
					} catch (Exception e) {
						
					}
					
				}
			});
			
			
			imgFile.DisplayImage(jobj.getString("img"), img);
			
			// All sizes are in dp and converted to pixels for the screen, so the holder height is
			// 105 + 435 + 70 = 610dp.
			int top = Functions.dpToPixels(105,getResources());
	    	int height = Functions.dpToPixels(70,getResources());     
	        int mainHeight = Functions.dpToPixels(435,getResources());    	        
	      
	       
	    	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llMainHolder.getLayoutParams();
			 params.height = top  + mainHeight + height;
	    	llMainHolder.setLayoutParams(params);
			llMainHolder.requestLayout();
				
			// This is the same params object as above, now given a 150dp top margin.
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) llMainHolder.getLayoutParams();
			p.topMargin = Functions.dpToPixels(150,getResources());
			llMainHolder.setLayoutParams(p);
			llMainHolder.requestLayout();
			
			// Blank until loadButtonTxt gets an answer, so no stale block or unblock label shows
			// meanwhile.
			action.setText("");
			action.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					confirmAndBlock();
				}
			});
			
			phoneLr.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
				    // The number comes from the displayed text, and ACTION_CALL places the call
				    // directly; Android requires the CALL_PHONE permission for that.
				    String p = phone.getText().toString(); 
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel",p,null));
			        startActivity(intent); 
				}
			});
			// Sends the viewed member's userid so the label shows whether the current user has
			// blocked them.
			loadButtonTxt(getActivity(), jobj.getString("userid"));
		}catch(Exception e){
			
			e.printStackTrace();
		}
		
		
		return view;
	}
	
	
	
	/**
	 * Static so that blockFunction can refresh the label after a change; it writes to the shared
	 * static action view.
	 */
	public static void loadButtonTxt(final Context context,final String useridVal){
		
		action.setText("");

		final String UNBLOCK			= context.getResources().getString(R.string.unblock_user);
		final String BLOCK			= context.getResources().getString(R.string.block_user);
		
		new ConnectionClass(context);
		final SharePrefs sp = new SharePrefs(context);
		
		new AsyncTask<Void, Void, Integer>(){
			@Override
			protected Integer doInBackground(Void... params) {
				// Stays 0 if the request or parsing fails, so any failure shows the block label.
				int status = 0;
				try{
				    
					JSONObject jsonData = new JSONObject();
			    	jsonData.put("txt_from_member_id", new StringBuilder().append(sp.getUserid()).toString());
			    	jsonData.put("txt_to_member_id", useridVal);
			    	String s  = ConnectionClass.getJSONResponseFromPOSTURL("get_blocked_status.php",jsonData.toString());
			    	
			    	JSONObject jobj = new JSONObject(s);
			    	status = Integer.parseInt(jobj.getString("status"));
			    	
				}catch(Exception e){
					e.printStackTrace();
				}
				return status;
			}
			
			@Override
			protected void onPostExecute(Integer result) {								
		    	Functions.dismissDialog();
		    	try{
		    		// Status 1 means the member is already blocked, so the button offers
		    		// unblocking.
		    		if(result ==1 ){
					   action.setText(UNBLOCK);
				   }else{
					   action.setText(BLOCK);
				   }
		    	}catch(Exception e){
		    		
		    	}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	 }
	
	public void confirmAndBlock(){
		final Functions function = new Functions(getActivity());			
		// The dialog title is the current button label, so the user sees whether they are about to
		// block or unblock.
		new AlertDialog.Builder(getActivity())
        .setTitle(action.getText().toString())
        .setMessage(getActivity().getResources().getString(R.string.areYouSure))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
               function.showDialog();
               try{
            	   // Passes the label text, which blockFunction compares with the block string;
            	   // the null bundle means a successful unblock does not open a chat.
            	   blockFunction(getActivity(),jobj.getString("userid"),action.getText().toString(),null);
               }catch(Exception e){
            	   
               }
            }
        })
        .setNegativeButton(getActivity().getResources().getString(R.string.no), null).show();
	}
	
	/**
	 * action is a label text, not a flag; bundle is used only after a successful unblock, to open
	 * the chat fragment.
	 */
	public static void blockFunction(final Context context,final String useridval,final String action,final Bundle bundle){
		final String BLOCK		= context.getResources().getString(R.string.block_user);
		
		new ConnectionClass(context);
		final SharePrefs sp = new SharePrefs(context);
		
		new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... params) {
				String s = null;
				try{
				    
					JSONObject jsonData = new JSONObject();
			    	jsonData.put("txt_from_member_id", new StringBuilder().append(sp.getUserid()).toString());
			    	jsonData.put("txt_to_member_id", useridval);
			    	
			    	// Only an exact match with the block string calls block_users.php; any other
			    	// label, even an empty one, calls unblock_users.php.
			    	if(action.equals(BLOCK)){
			    		 s  = ConnectionClass.getJSONResponseFromPOSTURL("block_users.php",jsonData.toString());
			    	}else{
			    		 s  = ConnectionClass.getJSONResponseFromPOSTURL("unblock_users.php",jsonData.toString());
			    	}
			    	
				}catch(Exception e){
					e.printStackTrace();
				}
				// s stays null if the request throws; parsing null in onPostExecute then fails and
				// shows the unknown-error toast.
				return s;
			}
			@Override
			protected void onPostExecute(String result) {
					try{
						Functions.dismissSmsDialog();
					    JSONObject jobj = new JSONObject(result);
					    if(jobj.getString("status").equals("1")){
					    	try{
					    		// Re-queries the server so the label shows the new state instead
					    		// of being toggled locally.
					    		loadButtonTxt(context, useridval);
					    	}catch(Exception e){
					    		
					    	}
					    	Toast.makeText(context, jobj.getString("message"), 2000).show();
					    	// After a block the app returns to recent chats; after an unblock it
					    	// opens the chat only when a bundle was given.
					    	if(action.equals(BLOCK)){
					    		LandingPage.selectFrag(LandingPage.RECENT_CHAT, null);
				    		}else{
				    			if(bundle != null){
				    				LandingPage.selectFrag(LandingPage.CHAT_FRAGMENT, bundle);
				    			}
				    		}
					    }else{
					    	Functions.dismissSmsDialog();
					    	Toast.makeText(context, context.getResources().getString(R.string.unknown_error), 2000).show();
						}
					}catch(Exception e){
						Functions.dismissSmsDialog();
						Toast.makeText(context, context.getResources().getString(R.string.unknown_error), 2000).show();
					}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	 }

}
