package com.tellenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * The target of every notification. Extras: nid (the notification to clear), nav (3 admin
 * message, 5 missed call), data (the chat's JSON) and type (false for a group payload). It opens
 * the named screen on the running LandingPage, or goes through Splash, which forwards data and nav.
 */
public class CheckAndMove extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Intent in = getIntent();
			GCMIntentService.removeNotification(this, in.getIntExtra("nid", 0));

			int nav = in.getIntExtra("nav", 0);
			if (nav == 3) {
				nav = LandingPage.ADMIN_MESSAGE;
			} else if (nav == 5) {
				nav = LandingPage.CALL_LOG;
			}

			Bundle bundle = null;
			String data = in.getStringExtra("data");
			if (data != null) {
				JSONObject jobj = new JSONObject(data);
				boolean isGroup = !in.getBooleanExtra("type", true) || jobj.has("roomid");
				nav = isGroup ? LandingPage.GROUP_CHAT_FRAGMENT : LandingPage.CHAT_FRAGMENT;
				bundle = new Bundle();
				bundle.putString("data", jobj.toString());
				GCMIntentService.removeParticularDialogNoti(this, jobj.optString("dialog_id"));
			}

			if (LandingPage.landingPageActive && LandingPage.activity instanceof LandingPage) {
				LandingPage.selectFrag(nav, bundle);
				Intent intent = new Intent(this, LandingPage.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, Splash.class);
				if (data != null) {
					intent.putExtra("data", data);
				}
				intent.putExtra("nav", nav);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}

	/** Clears the pending notifications of the group whose JSON is given. */
	public static void removeGroupNotifications(String groupJson) {
		try {
			Context context = ChatService.context != null ? ChatService.context : LandingPage.activity;
			GCMIntentService.removeParticularDialogNoti(context, new JSONObject(groupJson).getString("dialog_id"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
