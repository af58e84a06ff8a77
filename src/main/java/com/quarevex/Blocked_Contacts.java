/*
 * A fragment that lists the users the current user has blocked. createList posts the user id, and
 * for each returned "qbid" builds an entry of name, userid and img from a profile JSON cached in
 * SharePrefs under that id, adding it to the static blockList. On the UI thread a new
 * BlockedContactsAdapter is then set on the list, and the progress dialog is closed. Leaving the
 * fragment closes ChatService's database.
 */
package com.quarevex;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.adapter.BlockedContactsAdapter;
import com.tellenex.ChatService;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.SharePrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Blocked_Contacts extends Fragment{
	
	private View view;
	ListView lv;
	private SharePrefs sp;
	ConnectionClass cc;
	Functions function;
	public static BlockedContactsAdapter adapter;
	/**
	 * Static and shared; createList clears it on the UI thread before the background task refills
	 * it.
	 */
	public static ArrayList<JSONObject>blockList=new ArrayList<JSONObject>();
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp=new SharePrefs(getActivity());
		cc=new ConnectionClass(getActivity());
		view=inflater.inflate(R.layout.fragment_blocked_contacts,container,false);
		lv=(ListView)view.findViewById(R.id.listView1);
		function=new Functions(getActivity());
		createList();
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ChatService.closeDb();
	}
	
	void createList(){
		// Paired with Functions.dismissDialog in onPostExecute, which runs even when the request
		// fails.
		function.showDialog();
		blockList.clear();
		new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... arg0) {
				String st = null;
				try {
					JSONObject jsonData = new JSONObject();
					jsonData.put("txt_from_member_id", sp.getUserid() + "");
					st = ConnectionClass.getJSONResponseFromPOSTURL("get_blocked_users_Avik.php",jsonData.toString());
					// If the response cannot be parsed or has no "data" array, the list stays
					// empty.
					try{
						JSONObject jobj = new JSONObject(st);
						JSONArray jarray=jobj.getJSONArray("data");
						for (int i = 0; i < jarray.length(); i++) {
							try {
								JSONObject j=jarray.getJSONObject(i);
								String u=j.getString("qbid");
								// Built from the cached profile, not the server reply; an id with
								// no cached profile, or one lacking "name" or "img", throws here
								// and only that entry is skipped.
								JSONObject profile=new JSONObject(sp.getGeneralString(u));
								JSONObject blockedUser=new JSONObject();
								blockedUser.put("name", profile.getString("name"));
								blockedUser.put("userid", u);
								blockedUser.put("img", profile.getString("img"));
								blockList.add(blockedUser);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return st;
			}
			
			@Override
			protected void onPostExecute(String result) {
				Functions.dismissDialog();
				try {
					// A new adapter is set on each load; the surrounding try ignores any failure,
					// for example once the fragment has lost its activity.
					adapter=new BlockedContactsAdapter(getActivity(), blockList);
					lv.setAdapter(adapter);
				} catch (Exception e) {
				}
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
