/*
 * Checks whether a friend is blocked before a chat opens, using the same request and status
 * parsing as CheckBlockedTask. When it finishes, it dismisses the progress dialog that
 * RecenchatAdapter.verify showed and clears LandingPage.isBusyRecent. Then it either asks to
 * unblock (status 1) or opens the chat fragment with the carried bundle. Yes on the prompt goes to
 * UnblockWithBundleListener; No has no listener, so the dialog just closes and no chat opens.
 */
package com.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.SharePrefs;

import org.json.JSONObject;

class VerifyBlockedTask extends AsyncTask<Void, Void, Integer> {
	private final SharePrefs sp;
	private final String friendId;
	private final Context context;
	private final Bundle bundle;

	VerifyBlockedTask(SharePrefs sp, String friendId, Context context, Bundle bundle) {
		this.sp = sp;
		this.friendId = friendId;
		this.context = context;
		this.bundle = bundle;
	}

	@Override
	protected Integer doInBackground(Void... arg0) {
		// Any failure leaves 0, which the else branch below treats as not blocked, so the chat
		// opens.
		int result = 0;

		try {
			JSONObject data = new JSONObject();
			data.put("txt_from_member_id", sp.getUserid() + "");
			data.put("txt_to_member_id", friendId);

			String response = ConnectionClass.getJSONResponseFromPOSTURL("get_blocked_status.php", data.toString());

			JSONObject jObj = new JSONObject(response);
			result = Integer.parseInt(jObj.getString("status"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	

	@Override
	protected void onPostExecute(Integer result) {
		try {

		    // Dismissed first so the progress dialog closes on both the prompt path and the
		    // open-chat path.
		    Functions.dismissDialog();
			
			LandingPage.isBusyRecent=false;

			if (result == 1) {
				new AlertDialog.Builder(context)
						.setTitle(context.getResources().getString(R.string.user_blocked_unblock_continue))
						.setMessage(context.getResources().getString(R.string.areYouSure))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(context.getResources().getString(R.string.yes), new UnblockWithBundleListener(this, context, friendId, bundle))
						.setNegativeButton(context.getResources().getString(R.string.no), null).show();
			} else {
				// Reached for any status other than 1, including the 0 left by a failed request.
				LandingPage.selectFrag(LandingPage.CHAT_FRAGMENT, bundle);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
