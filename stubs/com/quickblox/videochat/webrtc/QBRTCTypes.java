/* Replaces the QuickBlox SDK's call type constants. */
package com.quickblox.videochat.webrtc;

public class QBRTCTypes {
	public enum QBConferenceType {
		QB_CONFERENCE_TYPE_VIDEO(1), QB_CONFERENCE_TYPE_AUDIO(2);

		final int value;

		QBConferenceType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
