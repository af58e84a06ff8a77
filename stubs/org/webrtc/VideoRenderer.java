// Stand-in for the WebRTC library's VideoRenderer: a renderer for a video track that keeps its
// Callbacks (the view that would draw the frames); no frames exist here.
package org.webrtc;

public class VideoRenderer {

	/** What draws the frames of a track (a video view). */
	public interface Callbacks {
	}

	private final Callbacks callbacks;

	public VideoRenderer(Callbacks callbacks) {
		this.callbacks = callbacks;
	}

	public Callbacks getCallbacks() {
		return callbacks;
	}
}
