/* Replaces the QuickBlox SDK's group room: join with history, online users, send and read receipts, through the server. */
package com.quickblox.chat;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.server.Http;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QBGroupChat extends QBChat {
	final String roomJid;
	boolean joined;
	Collection<Integer> online = new ArrayList<Integer>();

	QBGroupChat(String roomJid) {
		this.roomJid = roomJid;
	}

	/** Joins the room; after callback.onSuccess() the last history.getMaxStanzas() messages reach the listeners. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void join(final DiscussionHistory history, final QBEntityCallback callback) {
		final ArrayList<QBChatMessage> past = new ArrayList<QBChatMessage>();
		Http.async(new QBEntityCallbackImpl() {
			@Override
			public void onSuccess() {
				joined = true;
				callback.onSuccess();
				for (QBChatMessage m : past)
					deliver(m);
			}

			@Override
			public void onError(List errors) {
				callback.onError(errors);
			}
		}, new Http.Task<Object>() {
			public Object run() throws Exception {
				JSONObject r = Http.call("join", "room", roomJid, "user", Http.userId, "history", history.getMaxStanzas());
				online = Http.ints(r.getJSONArray("online"));
				JSONArray h = r.getJSONArray("history");
				for (int i = 0; i < h.length(); i++)
					past.add(QBChatMessage.fromJson(h.getJSONObject(i)));
				return null;
			}
		});
	}

	public boolean isJoined() {
		return joined;
	}

	/** The room's occupants online when it was joined. */
	public Collection<Integer> getOnlineUsers() throws XMPPException {
		// Never throws and asks nothing of the server; the XMPPException in the signature only
		// keeps callers written for the SDK compiling.
		return online;
	}

	public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
		send(message, roomJid);
	}

	public void readMessage(QBChatMessage message) {
		Http.send("read", "user", Http.userId, "id", message.getId(), "room", roomJid);
	}
}
