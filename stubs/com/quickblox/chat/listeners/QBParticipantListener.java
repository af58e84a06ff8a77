/* Replaces the QuickBlox SDK's room presence listener (implemented by the app, never registered). */
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.model.QBPresence;

public interface QBParticipantListener {
	void processPresence(QBGroupChat chat, QBPresence presence);
}
