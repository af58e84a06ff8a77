/* Replaces the QuickBlox SDK's push subscription call; the subscription is stored by the backend replacement server. */
package com.quickblox.messages;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.server.Http;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBSubscription;

import java.util.ArrayList;

public class QBMessages {
	public static void subscribeToPushNotificationsTask(final String registrationId, final String deviceId, final QBEnvironment environment,
			QBEntityCallback<ArrayList<QBSubscription>> callback) {
		Http.async(callback, new Http.Task<ArrayList<QBSubscription>>() {
			public ArrayList<QBSubscription> run() throws Exception {
				ArrayList<QBSubscription> l = new ArrayList<QBSubscription>();
				l.add(new QBSubscription(Http.call("subscribe", "user", Http.userId, "registration_id", registrationId, "device_id", deviceId,
						"environment", environment.name()).getInt("id")));
				return l;
			}
		});
	}
}
