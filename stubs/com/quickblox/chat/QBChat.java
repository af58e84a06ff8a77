/* Replaces the QuickBlox SDK's common chat base (private chat or room): its message listeners and sending. */
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.server.Http;

import org.jivesoftware.smack.SmackException;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class QBChat {
	final List<QBMessageListener> listeners = new ArrayList<QBMessageListener>();

	public void addMessageListener(QBMessageListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	void deliver(QBChatMessage message) {
		for (QBMessageListener l : new ArrayList<QBMessageListener>(listeners))
			l.processMessage(this, message);
	}

	/** Stores the message on the server, which hands it to the recipient or the room's occupants. */
	static void send(QBChatMessage message, String room) throws SmackException.NotConnectedException {
		if (!QBChatService.getInstance().loggedIn)
			throw new SmackException.NotConnectedException();
		message.setSenderId(Http.userId);
		Http.send("send", "message", message.toJson(), "room", room);
	}

	/** A typing or call signal from this user to others, delivered through their poll. */
	public static void signal(Object to, Object... kv) {
		try {
			org.json.JSONObject e = new org.json.JSONObject();
			for (int i = 0; i < kv.length; i += 2)
				e.put((String) kv[i], kv[i + 1]);
			Http.send("signal", "from", Http.userId, "to", to, "event", e);
		} catch (Exception e) {
		}
	}
}
