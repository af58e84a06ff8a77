/* Replaces the QuickBlox SDK's receipt manager: hands polled delivered/read receipts to the listeners. */
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageStatusListener;

import java.util.ArrayList;
import java.util.List;

public class QBMessageStatusesManager {
	final List<QBMessageStatusListener> listeners = new ArrayList<QBMessageStatusListener>();

	public void addMessageStatusListener(QBMessageStatusListener listener) {
		listeners.add(listener);
	}

	void receipt(boolean read, String messageId, String dialogId, Integer userId) {
		for (QBMessageStatusListener l : new ArrayList<QBMessageStatusListener>(listeners))
			if (read)
				l.processMessageRead(messageId, dialogId, userId);
			else
				l.processMessageDelivered(messageId, dialogId, userId);
	}
}
