/*
 * Replaces the QuickBlox SDK's call session. Start, accept, reject and hang up go to the other apps as signals
 * through the backend replacement server, carrying the user-info map; closing is done once (hangUp again is a no-op).
 */
package com.quickblox.videochat.webrtc;

import com.quickblox.chat.QBChat;
import com.quickblox.core.server.Http;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientConnectionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class QBRTCSession {
	/** Seconds a caller waits for an answer. */
	static final int ANSWER_TIME = 60;
	final String id;
	final Integer callerId;
	final List<Integer> opponents;
	final QBRTCTypes.QBConferenceType type;
	final Map<String, String> userInfo = new HashMap<String, String>();
	/** The others still in the call, and (for the caller) those who have not answered yet. */
	final Set<Integer> peers = new HashSet<Integer>(), waiting = new HashSet<Integer>();
	boolean closing, audio = true, speaker;

	QBRTCSession(String id, Integer callerId, List<Integer> opponents, QBRTCTypes.QBConferenceType type) {
		this.id = id;
		this.callerId = callerId;
		this.opponents = opponents;
		this.type = type;
	}

	public String getSessionID() {
		return id;
	}

	public Integer getCallerID() {
		return callerId;
	}

	public List<Integer> getOpponents() {
		return opponents;
	}

	public QBRTCTypes.QBConferenceType getConferenceType() {
		return type;
	}

	public Map<String, String> getUserInfo() {
		return userInfo;
	}

	/**
	 * Only flips a flag and always returns true, whereas the SDK moves the audio between speaker
	 * and earpiece.
	 */
	public boolean switchAudioOutput() {
		speaker = !speaker;
		return true;
	}

	public boolean getAudioEnability() {
		return audio;
	}

	/**
	 * Only stores the flag, whereas the SDK mutes or unmutes the local audio track.
	 */
	public void setAudioEnabled(boolean enabled) {
		audio = enabled;
	}

	/**
	 * Ignored in this stub; the SDK turns the local video track on or off.
	 */
	public void setVideoEnabled(boolean enabled) {
	}

	boolean isCaller() {
		return callerId.intValue() == Http.userId;
	}

	void send(List<Integer> to, String s, Map<String, String> info) {
		QBChat.signal(to, "t", "rtc", "s", s, "sid", id, "opponents", new org.json.JSONArray(opponents), "type", type.getValue(), "info",
				new JSONObject(info == null ? userInfo : info));
	}

	static <T> void fire(final List<T> listeners, final Consumer<T> call) {
		Http.MAIN.post(() -> {
			for (T l : new ArrayList<T>(listeners))
				call.accept(l);
		});
	}

	QBRTCClient client() {
		return QBRTCClient.getInstance();
	}

	public void startCall(Map<String, String> info) {
		if (closing)
			return;
		peers.addAll(opponents);
		waiting.addAll(opponents);
		send(opponents, "call", info);
		localTrack();
		// The wait is fixed here, whereas the SDK takes the answer time from its configuration.
		Http.MAIN.postDelayed(() -> {
			if (!closing && !waiting.isEmpty()) {
				for (Integer u : waiting)
					fire(client().sessionCallbacks, c -> c.onUserNotAnswer(this, u));
				hangUp(userInfo);
			}
		}, ANSWER_TIME * 1000L);
	}

	public void acceptCall(Map<String, String> info) {
		if (closing)
			return;
		send(Arrays.asList(callerId), "accept", info);
		localTrack();
		connected(callerId);
	}

	public void rejectCall(Map<String, String> info) {
		if (closing)
			return;
		send(Arrays.asList(callerId), "reject", info);
		close();
	}

	public void hangUp(Map<String, String> info) {
		if (closing)
			return;
		send(new ArrayList<Integer>(peers.isEmpty() ? Arrays.asList(callerId) : peers), "hangup", info);
		close();
	}

	void localTrack() {
		// The track handed out carries no frames, whereas the SDK passes on the camera's local
		// track.
		if (type == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO)
			fire(client().videoCallbacks, c -> c.onLocalVideoTrackReceive(this, new QBRTCVideoTrack()));
	}

	void connected(Integer user) {
		fire(client().connectionCallbacks, c -> c.onStartConnectToUser(this, user));
		if (type == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO)
			fire(client().videoCallbacks, c -> c.onRemoteVideoTrackReceive(this, new QBRTCVideoTrack(), user));
		fire(client().connectionCallbacks, c -> c.onConnectedToUser(this, user));
	}

	void close() {
		closing = true;
		client().sessions.remove(id);
		fire(client().sessionCallbacks, c -> c.onSessionStartClose(this));
		fire(client().sessionCallbacks, c -> c.onSessionClosed(this));
	}

	/** A signal from another participant. */
	void received(String s, Integer from, Map<String, String> info) {
		if (closing)
			return;
		if (s.equals("accept")) {
			waiting.remove(from);
			connected(from);
			return;
		}
		if (s.equals("reject"))
			fire(client().sessionCallbacks, c -> c.onCallRejectByUser(this, from, info));
		else if (s.equals("hangup"))
			fire(client().sessionCallbacks, c -> c.onReceiveHangUpFromUser(this, from));
		else
			return;
		peers.remove(from);
		waiting.remove(from);
		if (!isCaller() || peers.isEmpty())
			close();
	}
}
