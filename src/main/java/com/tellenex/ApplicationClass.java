package com.tellenex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBSettings;
import com.quickblox.users.model.QBUser;
import com.utils.MenuFunction;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;

import java.util.List;

/**
 * Sets up the chat backend and keeps its sessions: the REST session Splash waits for
 * (ServerFunctions.isSessionValid), the signed-in user's session and the chat sign-in, and the
 * push subscription after each chat sign-in.
 */
public class ApplicationClass {

	public static Activity activity;

	/** Points the backend at the configured server and creates a session unless a valid one exists. */
	public static void oncreateHelper(Context context, boolean needToInitYahoo) {
		QBSettings.getInstance().init(context.getApplicationContext());
		if (ServerFunctions.isSessionValid()) {
			return;
		}
		if (new SharePrefs(context).isUserLoggedIn()) {
			createSession(context, needToInitYahoo);
		} else {
			// An app session, which sign-in and sign-up need.
			QBAuth.createSession(new QBEntityCallbackImpl<QBSession>() {
				@Override
				public void onError(List<String> errors) {
					android.util.Log.e(Splash.TAG, "createSession errors : " + errors);
				}
			});
		}
	}

	/** (Re)creates the stored user's session, then starts the chat service or signs it in again. */
	public static void createSession(final Context context, boolean needToInitYahoo) {
		final SharePrefs sp = new SharePrefs(context);
		QBSettings.getInstance().init(context.getApplicationContext());
		QBUser user = new QBUser(sp.getUserName(), sp.getPassword());
		QBAuth.createSession(user, new QBEntityCallbackImpl<QBSession>() {
			@Override
			public void onSuccess(QBSession session, Bundle params) {
				sp.setFirstTime();
				try {
					if (ChatService.thisService != null && MenuFunction.isMyServiceRunning(ChatService.class, context)) {
						if (!ServerFunctions.isChatSessionValid()) {
							ChatService.thisService.chatSignin(0);
						}
					} else {
						if (ServerFunctions.activity == null) {
							new ServerFunctions(context);
						}
						ServerFunctions.startChatService(context);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(List<String> errors) {
				android.util.Log.e(Splash.TAG, "createSession errors : " + errors);
			}
		});
	}

	/** Subscribes this device to push again, through the running LandingPage. */
	public static void reRegister(Context context, boolean needToInitYahoo) {
		try {
			if (LandingPage.activity instanceof LandingPage) {
				LandingPage landing = (LandingPage) LandingPage.activity;
				String regId = new SharePrefs(context).getGCMId();
				if (regId.equals("")) {
					landing.registerGCM();
				} else {
					landing.subscribeToPushNotifications(regId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
