/*
 * Replaces the QuickBlox SDK's call client: makes call sessions and hands the call signals that the chat poll
 * brings (call, accept, reject, hangup from the other app) to the sessions and the registered callbacks.
 * No media flows: a connection is the opponent's accept.
 */
package com.quickblox.videochat.webrtc;

import android.content.Context;

import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.core.server.Http;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientConnectionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;

import org.json.JSONObject;
import org.webrtc.VideoCapturerAndroid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class QBRTCClient {
	static QBRTCClient instance;
	final List<QBRTCClientSessionCallbacks> sessionCallbacks = new ArrayList<QBRTCClientSessionCallbacks>();
	final List<QBRTCClientConnectionCallbacks> connectionCallbacks = new ArrayList<QBRTCClientConnectionCallbacks>();
	final List<QBRTCClientVideoTracksCallbacks> videoCallbacks = new ArrayList<QBRTCClientVideoTracksCallbacks>();
	final Map<String, QBRTCSession> sessions = new HashMap<String, QBRTCSession>();

	public static synchronized QBRTCClient getInstance() {
		if (instance == null)
			instance = new QBRTCClient();
		return instance;
	}

	public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents, QBRTCTypes.QBConferenceType type) {
		QBRTCSession s = new QBRTCSession(UUID.randomUUID().toString(), Http.userId, new ArrayList<Integer>(opponents), type);
		sessions.put(s.id, s);
		return s;
	}

	/** Signals come through the chat poll, so there is nothing to attach. */
	public void addSignaling(QBWebRTCSignaling signaling) {
	}

	/** There is no camera here. */
	public void setCameraErrorHendler(VideoCapturerAndroid.CameraErrorHandler handler) {
	}

	public void prepareToProcessCalls(Context context) {
	}

	static <T> void add(List<T> l, T listener) {
		if (!l.contains(listener))
			l.add(listener);
	}

	public void addSessionCallbacksListener(QBRTCClientSessionCallbacks listener) {
		add(sessionCallbacks, listener);
	}

	public void addConnectionCallbacksListener(QBRTCClientConnectionCallbacks listener) {
		add(connectionCallbacks, listener);
	}

	public void addVideoTrackCallbacksListener(QBRTCClientVideoTracksCallbacks listener) {
		add(videoCallbacks, listener);
	}

	/** A call signal from the poll (main thread): {s: call|accept|reject|hangup, sid, from, info, ...}. */
	public void signal(JSONObject e) throws Exception {
		String s = e.getString("s");
		Integer from = e.getInt("from");
		Map<String, String> info = new HashMap<String, String>();
		JSONObject i = e.optJSONObject("info");
		for (Iterator<String> k = i == null ? null : i.keys(); k != null && k.hasNext();) {
			String key = k.next();
			info.put(key, i.getString(key));
		}
		QBRTCSession session = sessions.get(e.getString("sid"));
		if (s.equals("call") && session == null) {
			session = new QBRTCSession(e.getString("sid"), from, Http.ints(e.getJSONArray("opponents")),
					e.getInt("type") == 1 ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO);
			session.userInfo.putAll(info);
			session.peers.add(from);
			sessions.put(session.id, session);
			final QBRTCSession n = session;
			for (QBRTCClientSessionCallbacks c : new ArrayList<QBRTCClientSessionCallbacks>(sessionCallbacks))
				c.onReceiveNewSession(n);
		} else if (session != null)
			session.received(s, from, info);
	}
}
