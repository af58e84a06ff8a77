/* Stands in for the QuickBlox SDK's video track: no media flows here, so renderers are accepted and left idle. */
package com.quickblox.videochat.webrtc.view;

import org.webrtc.VideoRenderer;

public class QBRTCVideoTrack {
	public void addRenderer(VideoRenderer renderer) {
	}
}
