/* Replaces the QuickBlox SDK's delivered/read receipt listener. */
package com.quickblox.chat.listeners;

public interface QBMessageStatusListener {
	void processMessageDelivered(String messageId, String dialogId, Integer userId);

	void processMessageRead(String messageId, String dialogId, Integer userId);
}
