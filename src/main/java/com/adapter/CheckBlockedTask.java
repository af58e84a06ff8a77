/*
 * Runs a blocked-status check for one friend off the main thread, then shows an unblock prompt on
 * the main thread when the server reports a block. doInBackground posts the current user id and
 * friendId to get_blocked_status.php and reads the integer "status" field. onPostExecute clears
 * LandingPage.isBusyRecent, which RecenchatAdapter.verifyBlocked set before starting the task. On
 * status 1 it shows a Yes/No dialog: Yes goes to UnblockListener and No goes to
 * RecentChatCancelListener.
 */
package com.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.SharePrefs;

import org.json.JSONObject;

class CheckBlockedTask extends AsyncTask<Void, Void, Integer> {
	private final SharePrefs sp;
	private final String friendId;
	private final Context context;

	CheckBlockedTask(SharePrefs sp, String friendId, Context context) {
		this.sp = sp;
		this.friendId = friendId;
		this.context = context;
	}

	@Override
	protected Integer doInBackground(Void... arg0) {
		// Stays 0 if the request, the JSON parse or the "status" field fails, so any error is
		// treated as not blocked and no dialog appears.
		int result = 0;

		try {
			JSONObject data = new JSONObject();
			data.put("txt_from_member_id", sp.getUserid() + "");
			data.put("txt_to_member_id", friendId);

			String response = ConnectionClass.getJSONResponseFromPOSTURL("get_blocked_status.php", data.toString());

			JSONObject jObj = new JSONObject(response);
			// The status arrives as a string and is parsed as an int; a non-numeric value throws
			// and leaves result at 0.
			result = Integer.parseInt(jObj.getString("status"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	

	@Override
	protected void onPostExecute(Integer result) {
		try {

		    

			// Cleared before the dialog is built, so a new check can start even while the prompt
			// is still open.
			LandingPage.isBusyRecent = false;
			
			// Only status 1 prompts; any other value, including the 0 from a failed call, ends the
			// task silently.
			if (result == 1) {
				new AlertDialog.Builder(context)
						.setTitle(context.getResources().getString(R.string.user_blocked_unblock_continue))
						.setMessage(context.getResources().getString(R.string.areYouSure))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(context.getResources().getString(R.string.yes), new UnblockListener(this, context, friendId))
						.setNegativeButton(context.getResources().getString(R.string.no), new RecentChatCancelListener(this)).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
