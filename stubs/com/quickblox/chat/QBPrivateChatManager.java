/* Replaces the QuickBlox SDK's private chat manager: one chat object per participant, private dialogs. */
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.server.Http;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QBPrivateChatManager {
	final Map<Integer, QBPrivateChat> chats = new HashMap<Integer, QBPrivateChat>();
	final List<QBPrivateChatManagerListener> listeners = new ArrayList<QBPrivateChatManagerListener>();

	public QBPrivateChat getChat(int participantId) {
		return chats.get(participantId);
	}

	@SuppressWarnings("rawtypes")
	public QBPrivateChat createChat(int participantId, QBMessageListener listener) {
		return create(participantId, listener, true);
	}

	@SuppressWarnings("rawtypes")
	QBPrivateChat create(int participantId, QBMessageListener listener, boolean locally) {
		QBPrivateChat chat = new QBPrivateChat(participantId);
		chat.addMessageListener(listener);
		chats.put(participantId, chat);
		for (QBPrivateChatManagerListener l : new ArrayList<QBPrivateChatManagerListener>(listeners))
			l.chatCreated(chat, locally);
		return chat;
	}

	/** An incoming message: its chat is created (and announced) first if there is none yet. */
	void receive(QBChatMessage message) {
		QBPrivateChat chat = getChat(message.getSenderId());
		(chat != null ? chat : create(message.getSenderId(), null, false)).deliver(message);
	}

	public void createDialog(final int participantId, QBEntityCallback<QBDialog> callback) {
		Http.async(callback, new Http.Task<QBDialog>() {
			public QBDialog run() throws Exception {
				QBDialog d = new QBDialog();
				d.setType(com.quickblox.chat.model.QBDialogType.PRIVATE);
				d.setOccupantsIds(new ArrayList<Integer>(Arrays.asList(participantId)));
				return QBDialog.fromJson(Http.call("create_dialog", "user", Http.userId, "dialog", d.toJson()).getJSONObject("dialog"));
			}
		});
	}

	public void addPrivateChatManagerListener(QBPrivateChatManagerListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
}
