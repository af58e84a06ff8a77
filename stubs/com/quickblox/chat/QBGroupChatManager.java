/* Replaces the QuickBlox SDK's group chat manager: rooms by JID and group dialog create/update/delete. */
package com.quickblox.chat;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.request.QBRequestUpdateBuilder;
import com.quickblox.core.server.Http;

import java.util.HashMap;
import java.util.Map;

public class QBGroupChatManager {
	final Map<String, QBGroupChat> rooms = new HashMap<String, QBGroupChat>();

	public QBGroupChat createGroupChat(String roomJid) {
		QBGroupChat chat = rooms.get(roomJid);
		if (chat == null)
			rooms.put(roomJid, chat = new QBGroupChat(roomJid));
		return chat;
	}

	public QBGroupChat getGroupChat(String roomJid) {
		return rooms.get(roomJid);
	}

	/** A room message from the poll reaches the room only once it is joined, as in a chat room. */
	void receive(QBChatMessage message, String roomJid) {
		QBGroupChat chat = rooms.get(roomJid);
		if (chat != null && chat.joined)
			chat.deliver(message);
	}

	static Http.Task<QBDialog> dialog(final String op, final Object... kv) {
		return new Http.Task<QBDialog>() {
			public QBDialog run() throws Exception {
				return QBDialog.fromJson(Http.call(op, kv).getJSONObject("dialog"));
			}
		};
	}

	public void createDialog(QBDialog dialog, QBEntityCallback<QBDialog> callback) {
		Http.async(callback, dialog("create_dialog", "user", Http.userId, "dialog", dialog.toJson()));
	}

	public void updateDialog(QBDialog dialog, QBRequestUpdateBuilder b, QBEntityCallback<QBDialog> callback) {
		Http.async(callback, dialog("update_dialog", "user", Http.userId, "dialog", dialog.toJson(), "push", b.push, "pull", b.pull));
	}

	/** Removes the dialog from this user's list (a group: the user leaves it). */
	public void deleteDialog(final String dialogId, QBEntityCallback<Void> callback) {
		Http.async(callback, new Http.Task<Void>() {
			public Void run() throws Exception {
				Http.call("delete_dialog", "user", Http.userId, "id", dialogId);
				return null;
			}
		});
	}
}
