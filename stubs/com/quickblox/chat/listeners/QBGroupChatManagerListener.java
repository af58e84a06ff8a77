/* Replaces the QuickBlox SDK's group chat creation listener (implemented by the app, never registered). */
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBGroupChat;

public interface QBGroupChatManagerListener {
	void chatCreated(QBGroupChat chat);
}
