/* Replaces the QuickBlox SDK's listener for private chats created by this app or by an incoming message. */
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBPrivateChat;

public interface QBPrivateChatManagerListener {
	void chatCreated(QBPrivateChat chat, boolean createdLocally);
}
