// Stand-in for libstreaming's Session: captures and encodes nothing; it only reports the preview
// and the stream starting and stopping to its Callback on the main thread, as the app waits for.
package net.majorkernelpanic.streaming;

import android.os.Handler;
import android.os.Looper;

import net.majorkernelpanic.streaming.video.VideoQuality;
import net.majorkernelpanic.streaming.video.VideoStream;

public class Session {

	public interface Callback {
		void onBitrateUpdate(long bitrate);

		void onSessionError(int reason, int streamType, Exception e);

		void onPreviewStarted();

		void onSessionConfigured();

		void onSessionStarted();

		void onSessionStopped();
	}

	public static final int ERROR_CAMERA_ALREADY_IN_USE = 0x00;
	public static final int ERROR_STORAGE_NOT_READY = 0x01;
	public static final int ERROR_CONFIGURATION_NOT_SUPPORTED = 0x02;
	public static final int ERROR_CAMERA_HAS_NO_FLASH = 0x03;
	public static final int ERROR_INVALID_SURFACE = 0x04;
	public static final int ERROR_OTHER = 0x06;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Callback callback;
	private final VideoStream videoTrack;
	private volatile boolean streaming;

	Session(Callback callback, VideoQuality videoQuality) {
		this.callback = callback;
		videoTrack = new VideoStream(videoQuality);
	}

	public VideoStream getVideoTrack() {
		return videoTrack;
	}

	public void startPreview() {
		post(new Runnable() {
			@Override
			public void run() {
				callback.onPreviewStarted();
			}
		});
	}

	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * No camera or encoder runs here: the flag is set and onSessionConfigured then
	 * onSessionStarted are posted to the main thread, where libstreaming configures and starts
	 * real streams.
	 */
	public void start() {
		streaming = true;
		post(new Runnable() {
			@Override
			public void run() {
				callback.onSessionConfigured();
				callback.onSessionStarted();
			}
		});
	}

	public void stop() {
		if (!streaming)
			return;
		streaming = false;
		post(new Runnable() {
			@Override
			public void run() {
				callback.onSessionStopped();
			}
		});
	}

	/**
	 * Only clears the flag, with no callback; libstreaming's release also stops the streams and
	 * frees the camera.
	 */
	public void release() {
		streaming = false;
	}

	private void post(Runnable r) {
		if (callback != null)
			main.post(r);
	}
}
