/* Replaces the QuickBlox SDK's one-to-one chat: send, read receipts and typing, through the server. */
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBIsTypingListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.server.Http;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QBPrivateChat extends QBChat {
	final int participant;
	final List<QBIsTypingListener<QBPrivateChat>> typingListeners = new ArrayList<QBIsTypingListener<QBPrivateChat>>();

	QBPrivateChat(int participant) {
		this.participant = participant;
	}

	public int getParticipant() {
		return participant;
	}

	public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
		message.setRecipientId(participant);
		send(message, null);
	}

	/** Marks the message read ("" : every message received in this chat) and tells its sender. */
	public void readMessage(String messageId) {
		Http.send("read", "user", Http.userId, "id", messageId, "participant", participant);
	}

	public void sendIsTypingNotification() throws XMPPException, SmackException.NotConnectedException {
		signal(Arrays.asList(participant), "t", "typing");
	}

	public void sendStopTypingNotification() throws XMPPException, SmackException.NotConnectedException {
		signal(Arrays.asList(participant), "t", "stop");
	}

	public void addIsTypingListener(QBIsTypingListener<QBPrivateChat> listener) {
		typingListeners.add(listener);
	}

	void typing(boolean typing, Integer userId) {
		for (QBIsTypingListener<QBPrivateChat> l : new ArrayList<QBIsTypingListener<QBPrivateChat>>(typingListeners))
			if (typing)
				l.processUserIsTyping(this, userId);
			else
				l.processUserStopTyping(this, userId);
	}
}
