/* Replaces the QuickBlox SDK's call signalling listener. */
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBSignaling;

public interface QBVideoChatSignalingManagerListener {
	void signalingCreated(QBSignaling signaling, boolean createdLocally);
}
