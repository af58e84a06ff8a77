// Stand-in for the GCM client helper's GCMBroadcastReceiver: a push or registration intent it
// receives (com.google.android.c2dm.intent.RECEIVE / REGISTRATION) goes to the app's
// <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		GCMBaseIntentService.deliver(context, intent);
	}
}
