/* Replaces the QuickBlox SDK's settings: init(Context) points the SDK replacement at the server named by base_url. */
package com.quickblox.core;

import android.content.Context;

import com.quickblox.core.server.Http;

public class QBSettings {
	static final QBSettings instance = new QBSettings();

	public static QBSettings getInstance() {
		return instance;
	}

	public void init(Context context) {
		Http.setContext(context);
	}
}
