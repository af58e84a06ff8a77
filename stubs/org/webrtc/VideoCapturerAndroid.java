// Stand-in for the WebRTC library's VideoCapturerAndroid: no camera capture; only its CameraErrorHandler
// callback type, which the app hands to the call client.
package org.webrtc;

public class VideoCapturerAndroid {

	public interface CameraErrorHandler {
		void onCameraError(String errorMessage);
	}
}
