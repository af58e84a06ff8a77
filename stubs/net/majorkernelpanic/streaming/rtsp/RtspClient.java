// Stand-in for libstreaming's RtspClient: opens no connection and sends no media; startStream /
// stopStream start and stop its Session, whose Callback then hears onSessionStarted / onSessionStopped.
package net.majorkernelpanic.streaming.rtsp;

import net.majorkernelpanic.streaming.Session;

public class RtspClient {

	public interface Callback {
		void onRtspUpdate(int message, Exception exception);
	}

	public static final int ERROR_CONNECTION_FAILED = 0x01;
	public static final int ERROR_WRONG_CREDENTIALS = 0x03;

	private Session session;
	private Callback callback;
	private String user, password, host, path;
	private int port;

	public void setSession(Session session) {
		this.session = session;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setCredentials(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void setServerAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setStreamPath(String path) {
		this.path = path;
	}

	public boolean isStreaming() {
		return session.isStreaming();
	}

	public void startStream() {
		session.start();
	}

	public void stopStream() {
		session.stop();
	}

	public void release() {
		stopStream();
	}
}
