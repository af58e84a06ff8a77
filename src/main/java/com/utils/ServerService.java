/*
 * A service connection that calls bgTask on ChatService once bound. Disconnect does nothing, and
 * errors, including a wrong binder type, are only printed.
 */
package com.utils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tellenex.ChatService;

public class ServerService implements ServiceConnection {

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		try {
			((ChatService.ServiceBinder) service).getService().bgTask();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

	}

}
