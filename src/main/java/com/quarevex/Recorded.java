/*
 * Lists recordings returned by the server for the group dialogs in LandingPage.groupDialogId and
 * lets the user clear them. createList posts the dialog ids, the user id and a delete flag to
 * get_recording.php on a background thread, then parses the JSON array reply into recordingList
 * and refreshes the adapter bound to it. onCreateView loads with flag "0", and the clear icon asks
 * for confirmation before calling createList with "1".
 */
package com.quarevex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.adapter.RecordedAdapter;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.SharePrefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Recorded extends Fragment implements View.OnClickListener {
	private View view;
	ListView lv;
	private SharePrefs sp;
	ConnectionClass cc;
	/**
	 * Shared by the adapter and onPostExecute; it is cleared and refilled on every reply.
	 */
	ArrayList<JSONObject> recordingList = new ArrayList<JSONObject>();
	RecordedAdapter adapter;
	Functions function;
	private ImageView clearRecordings;

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = new SharePrefs(getActivity());
		cc = new ConnectionClass(getActivity());
		function = new Functions(getActivity());
		view = inflater.inflate(R.layout.fragment_recorded, container, false);
		lv = (ListView) view.findViewById(R.id.listView1);
		clearRecordings=(ImageView)view.findViewById(R.id.clearlog);
		adapter = new RecordedAdapter(getActivity(), recordingList);
		clearRecordings.setOnClickListener(this);
		createList("0");
		return view;
	}

	void createList(final String deleteVal) {
		try {
			function.showDialog();
			// Joins the dialog ids with commas, e.g. ids 5 and 9 give "5,9"; an empty list gives
			// an empty string.
			final String ids = TextUtils.join(",",
					LandingPage.groupDialogId);
			AsyncTask<Void, Void, String> backgroundTask = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... arg0) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					try {
						params.add(new BasicNameValuePair("dialogid", ids));
						params.add(new BasicNameValuePair("userid", sp
								.getUserid() + ""));
						params.add(new BasicNameValuePair("isdelete",
								deleteVal));
					} catch (Exception e) {
					}
					// Runs off the UI thread; the reply string is handed to onPostExecute.
					return cc.connectToServerFunc_NameValue(
							"get_recording.php", params);
				}

				@Override
				protected void onPostExecute(String arg0) {
					// The progress dialog shown before the task started is closed first, whatever
					// the reply.
					Functions.dismissDialog();
					recordingList.clear();
					try {
						// A reply that is not a JSON array throws here, and recordingList stays
						// empty.
						JSONArray jarray = new JSONArray(arg0);
						for (int i = 0; i < jarray.length(); i++) {
							try {
								JSONObject jobj = jarray.getJSONObject(i);
								// getString throws on a missing key, so an object lacking any of
								// these six fields is skipped. Each put writes the value back as
								// text, e.g. a numeric userid 42 becomes "42".
								jobj.put("dialogid",
										jobj.getString("dialogid"));
								jobj.put("filename",
										jobj.getString("filename"));
								jobj.put("userid", jobj.getString("userid"));
								jobj.put("groupname",
										jobj.getString("groupname"));
								jobj.put("username",
										jobj.getString("username"));
								jobj.put("groupimg", jobj.getString("groupimg"));
								recordingList.add(jobj);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();

					}
					// Also when there is no reply to parse, so the list learns that recordingList was
					// cleared.
					adapter.notifyDataSetChanged();
				}
			};
			// The thread pool lets this run alongside other AsyncTasks rather than waiting in the
			// default serial queue.
			backgroundTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
			// Binds to the same recordingList that onPostExecute fills. onPostExecute runs later on the
			// UI thread, so its notifyDataSetChanged reaches this adapter.
			adapter = new RecordedAdapter(getActivity(), recordingList);
			lv.setAdapter(adapter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clearlog:
			new AlertDialog.Builder(getActivity())
	        .setTitle(getActivity().getResources().getString(R.string.delete))
	        .setMessage(getActivity().getResources().getString(R.string.areYouSure))
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// Sends isdelete "1", and the reply to that same request refills the list.
	            	createList("1");
	            }})
	        .setNegativeButton(getActivity().getResources().getString(R.string.no), null).show();
			break;

		}
		
	}
}
