/* Replaces the QuickBlox SDK's call connection callbacks. */
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBRTCException;
import com.quickblox.videochat.webrtc.QBRTCSession;

public interface QBRTCClientConnectionCallbacks {
	void onStartConnectToUser(QBRTCSession session, Integer userId);

	void onConnectedToUser(QBRTCSession session, Integer userId);

	/**
	 * The stub sessions never fire this callback or the four below; the SDK does.
	 */
	void onConnectionClosedForUser(QBRTCSession session, Integer userId);

	void onDisconnectedFromUser(QBRTCSession session, Integer userId);

	void onDisconnectedTimeoutFromUser(QBRTCSession session, Integer userId);

	void onConnectionFailedWithUser(QBRTCSession session, Integer userId);

	void onError(QBRTCSession session, QBRTCException exception);
}
