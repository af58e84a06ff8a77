// Stand-in for the GCM client helper's GCMBaseIntentService: an IntentService that hands a push
// (action com.google.android.c2dm.intent.RECEIVE, extras as sent) to onMessage and a registration
// (com.google.android.c2dm.intent.REGISTRATION, extra registration_id) to onRegistered. No Google
// service is involved: GCMRegistrar and GCMBroadcastReceiver deliver through deliver().
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		handle(getApplicationContext(), intent);
	}

	private void handle(Context context, Intent intent) {
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.getStringExtra("error") != null)
				onError(context, intent.getStringExtra("error"));
			else if (intent.getStringExtra("unregistered") != null)
				onUnregistered(context, intent.getStringExtra("unregistered"));
			else
				onRegistered(context, intent.getStringExtra("registration_id"));
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type")))
				onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
			else
				onMessage(context, intent);
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected abstract void onError(Context context, String errorId);

	/** Whether a registration that failed for a passing reason should be tried again. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	/**
	 * Runs intent through the app's &lt;package&gt;.GCMIntentService on a background thread, as the
	 * started service would.
	 */
	static void deliver(Context context, final Intent intent) {
		final Context app = context.getApplicationContext();
		try {
			final GCMBaseIntentService service = (GCMBaseIntentService) Class
					.forName(app.getPackageName() + ".GCMIntentService").newInstance();
			service.attachBaseContext(app);
			new Thread("GCMIntentService") {
				@Override
				public void run() {
					service.handle(app, intent);
				}
			}.start();
		} catch (Exception e) {
			Log.e("GCMBaseIntentService", "cannot deliver " + intent, e);
		}
	}
}
