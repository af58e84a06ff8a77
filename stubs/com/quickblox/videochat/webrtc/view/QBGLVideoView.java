/* Stands in for the QuickBlox SDK's video view: a plain surface view that shows no media. */
package com.quickblox.videochat.webrtc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class QBGLVideoView extends SurfaceView {
	public enum Endpoint {
		LOCAL, REMOTE
	}

	public QBGLVideoView(Context context) {
		super(context);
	}

	public QBGLVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QBGLVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setVideoTrack(QBRTCVideoTrack track, Endpoint endpoint) {
	}
}
