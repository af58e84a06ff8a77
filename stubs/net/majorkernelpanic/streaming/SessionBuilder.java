// Stand-in for libstreaming's SessionBuilder: keeps the settings and builds a Session (no media).
package net.majorkernelpanic.streaming;

import android.content.Context;

import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.gl.SurfaceView;
import net.majorkernelpanic.streaming.video.VideoQuality;

public class SessionBuilder {

	public static final int VIDEO_NONE = 0;
	public static final int AUDIO_AAC = 5;

	private static SessionBuilder instance;

	private Context context;
	private int audioEncoder = AUDIO_AAC;
	private AudioQuality audioQuality;
	private int videoEncoder = VIDEO_NONE;
	private VideoQuality videoQuality;
	private SurfaceView surfaceView;
	private int previewOrientation;
	private Session.Callback callback;

	public static synchronized SessionBuilder getInstance() {
		if (instance == null)
			instance = new SessionBuilder();
		return instance;
	}

	public SessionBuilder setContext(Context context) {
		this.context = context;
		return this;
	}

	public SessionBuilder setAudioEncoder(int encoder) {
		audioEncoder = encoder;
		return this;
	}

	public SessionBuilder setAudioQuality(AudioQuality quality) {
		audioQuality = quality;
		return this;
	}

	public SessionBuilder setVideoEncoder(int encoder) {
		videoEncoder = encoder;
		return this;
	}

	public SessionBuilder setVideoQuality(VideoQuality quality) {
		videoQuality = quality;
		return this;
	}

	public SessionBuilder setSurfaceView(SurfaceView surfaceView) {
		this.surfaceView = surfaceView;
		return this;
	}

	public SessionBuilder setPreviewOrientation(int orientation) {
		previewOrientation = orientation;
		return this;
	}

	public SessionBuilder setCallback(Session.Callback callback) {
		this.callback = callback;
		return this;
	}

	/**
	 * Only the callback and video quality reach the Session; context, encoders, audio quality,
	 * surface and orientation are stored but unused, whereas libstreaming builds its streams from
	 * them.
	 */
	public Session build() {
		return new Session(callback, videoQuality);
	}
}
