/*
 * A fragment that loads the user's push notification messages on a background thread and lists
 * them through NotificationAdapter, with a "no messages" label when the list is empty. Each
 * message gets a "color" value from a seven-entry palette used in turn. A hidden detail panel can
 * be slid up with text through the static showDetail and slid down with the cancel button; its
 * views and animation are static fields set in onCreateView.
 */
package com.quarevex;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adapter.NotificationAdapter;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.SharePrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminMessage extends Fragment{
	private View view;
	ListView lv;
	ArrayList<JSONObject>list=new ArrayList<JSONObject>();
	NotificationAdapter adapter;
	ConnectionClass cc;
	private ProgressBar progressBar1;
	private SharePrefs sp;
	public static LinearLayout detail;
	ImageView cancel;
	private Animation bottomdown;
	
	/**
	 * colIndex is never reset, so a second load continues where the first stopped: after 3
	 * messages the next one gets col[3].
	 */
	String col[]={"#21dbb1","#f49b80","#d2a1c3","#7bdaef","#9fd97b","#cf91b1","#d9b07b"};
	int colIndex=0;
	
	Functions function;
	public static TextView txt,nomsg;
	
	public static Animation bottomUp;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			sp=new SharePrefs(getActivity());
			cc=new ConnectionClass(getActivity());
			view=inflater.inflate(R.layout.fragment_adminmsg,container,false);
			lv=(ListView)view.findViewById(R.id.listView1);
			progressBar1=(ProgressBar)view.findViewById(R.id.progressBar1);
			detail=(LinearLayout)view.findViewById(R.id.detail);
			cancel=(ImageView)view.findViewById(R.id.cancelemosticker);
			txt=(TextView)view.findViewById(R.id.txt);
			nomsg=(TextView)view.findViewById(R.id.nomsg);
			bottomUp = AnimationUtils.loadAnimation(getActivity(),R.anim.bottom_up);
			bottomdown=AnimationUtils.loadAnimation(getActivity(),R.anim.bottom_down);
			adapter=new NotificationAdapter(getActivity(), list);
			lv.setAdapter(adapter);
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					detail.clearAnimation();
					detail.startAnimation(bottomdown);
					detail.setVisibility(View.INVISIBLE);
				}
			});
			loadMessage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
	/**
	 * Uses static views set by onCreateView, so it must not be called before the fragment's view
	 * exists.
	 */
	public static void showDetail(String tx){
		txt.setText(tx);
		detail.clearAnimation();
		detail.startAnimation(bottomUp);
		detail.setVisibility(View.VISIBLE);
	}
	void loadMessage(){
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					JSONObject jsonData=new JSONObject();
					// The request carries the user id, the GCM device token and the language id
					// from the string resources.
					jsonData.put("txtUserId", sp.getUserid()+"");
					jsonData.put("txtDeviceToken", sp.getGCMId());
					jsonData.put("txt_language_id",getActivity().getResources().getString(R.string.lang_id));
					String st=ConnectionClass.getJSONResponseFromPOSTURL("get_push_notifications.php",jsonData.toString());
					JSONObject jobj=new JSONObject(st);
					// The list is cleared only when status is "1", so a failed request leaves the
					// previous messages.
					if(jobj.getString("status").equals("1")){
						list.clear();
						JSONArray jarray=jobj.getJSONArray("messages");
						for (int i = 0; i < jarray.length(); i++) {
							JSONObject j=jarray.getJSONObject(i);
							j.put("color", col[colIndex]);
							list.add(j);
							colIndex++;
							// 7 is the palette length, so the index wraps back to the first color.
							if(colIndex==7){
								colIndex=0;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			// Runs on the UI thread once loading ends, whether or not it succeeded.
			protected void onPostExecute(Void result) {
				progressBar1.setVisibility(View.INVISIBLE);
				adapter.notifyDataSetChanged();

				if(list.size()==0){
					nomsg.setVisibility(View.VISIBLE);
				}
				else{
					nomsg.setVisibility(View.GONE);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
