/* Stands in for the QuickBlox SDK's renderer callbacks that draw a video track into a QBGLVideoView (no media here). */
package com.quickblox.videochat.webrtc.view;

import org.webrtc.VideoRenderer;

public class VideoCallBacks implements VideoRenderer.Callbacks {
	final QBGLVideoView view;
	final QBGLVideoView.Endpoint endpoint;

	public VideoCallBacks(QBGLVideoView view, QBGLVideoView.Endpoint endpoint) {
		this.view = view;
		this.endpoint = endpoint;
	}
}
