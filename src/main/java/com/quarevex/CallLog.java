/*
 * Shows the call log rows stored in ChatService's database as a list, and lets the user wipe them
 * after a yes/no dialog. onCreateView opens the shared database before anything reads
 * ChatService.db, then builds the list; onDestroy closes it again. createList is the single path
 * that fills the screen: it drains a fresh cursor into JSON rows and binds a new adapter, so it
 * runs once at start and again after every clear.
 */
package com.quarevex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.adapter.CallLogAdapter;
import com.tellenex.ChatService;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.SharePrefs;

import java.util.ArrayList;

import org.json.JSONObject;

public class CallLog extends Fragment implements View.OnClickListener {

	private SharePrefs sp;
	ConnectionClass cc;
	private View view;
	private ImageView clearCallLog;
	Functions function;
	ListView lv;
	/**
	 * Reused across refreshes. createList empties and refills this same list, and each new adapter
	 * is built over it.
	 */
	ArrayList<JSONObject> callList = new ArrayList<JSONObject>();
	CallLogAdapter adapter;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = new SharePrefs(getActivity());
		cc = new ConnectionClass(getActivity());
		view = inflater.inflate(R.layout.fragment_call_log, container, false);
		lv = (ListView) view.findViewById(R.id.listView1);
		clearCallLog = (ImageView)view.findViewById(R.id.clearlog);
		// Must happen before createList, which queries ChatService.db straight away. onDestroy is
		// the matching close.
		ChatService.openDb(getActivity());
		clearCallLog.setOnClickListener(this);
		createList();
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ChatService.closeDb();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.clearlog){
			new AlertDialog.Builder(getActivity())
		    .setTitle(getActivity().getResources().getString(R.string.clear_call_log))
		    .setMessage(getActivity().getResources().getString(R.string.areYouSure))
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	// Recreating the table and then re-running createList makes the list re-query,
		        	// so it shows the now-empty log.
		        	ChatService.db.recreateCallLog();
		        	createList();
		        }})
		     .setNegativeButton(getActivity().getResources().getString(R.string.no), null).show();
		}
	}
	
	void createList() {
		try {
			// Without this clear, a second createList, such as the one after clearing the log,
			// would append every row a second time.
			callList.clear();
			Cursor cur = ChatService.db.getAllCallLog();
			while (cur.moveToNext()) {
				// Per-row catch: a row that fails to convert is skipped and the remaining rows
				// still load.
				try {
					JSONObject jobj = new JSONObject();
					// Each row becomes one JSONObject whose keys match the column names, with
					// every value read as a string.
					jobj.put("calltime", cur.getString(cur.getColumnIndex("calltime")));
					jobj.put("name", cur.getString(cur.getColumnIndex("name")));
					jobj.put("userid", cur.getString(cur.getColumnIndex("userid")));
					jobj.put("type", cur.getString(cur.getColumnIndex("type")));
					jobj.put("calltype", cur.getString(cur.getColumnIndex("calltype")));
					jobj.put("is_group", cur.getString(cur.getColumnIndex("is_group")));
					jobj.put("dialog_id", cur.getString(cur.getColumnIndex("dialog_id")));
					callList.add(jobj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// A fresh adapter is bound on each call instead of notifying the old one, so the list
			// always reflects callList as it stands.
			adapter = new CallLogAdapter(getActivity(), callList);
			lv.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
