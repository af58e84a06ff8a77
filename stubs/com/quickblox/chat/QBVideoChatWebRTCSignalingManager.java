/* Replaces the QuickBlox SDK's call signalling manager: keeps the listeners (signals are handled by QBRTCClient). */
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;

import java.util.ArrayList;
import java.util.List;

public class QBVideoChatWebRTCSignalingManager {
	final List<QBVideoChatSignalingManagerListener> listeners = new ArrayList<QBVideoChatSignalingManagerListener>();

	public void addSignalingManagerListener(QBVideoChatSignalingManagerListener listener) {
		listeners.add(listener);
	}
}
