package com.recording;

import android.content.Context;

import com.mivolia.androidrecording.audio.AudioDataReceivedListener;
import com.mivolia.androidrecording.audio.AudioRecordingThread;
import com.mivolia.androidrecording.visualizer.VisualizerView;
import com.utils.StorageUtils;

/**
 * Records the chat's voice note to StorageUtils.getFileName(true), the file the chat screens play
 * and send, and shows its levels on the given VisualizerView while recording.
 */
public class AudioRecorder implements AudioDataReceivedListener {

	private VisualizerView visualizer;
	private AudioRecordingThread recordingThread;

	public AudioRecorder(Context context, VisualizerView visualizer) {
		this.visualizer = visualizer;
	}

	public void recordStart() {
		if (visualizer != null) {
			visualizer.clear();
		}
		// The thread replaces a directory the caller may have made at this path.
		recordingThread = new AudioRecordingThread(StorageUtils.getFileName(true), this);
		recordingThread.start();
	}

	/** Returns once the file is complete. */
	public void recordStop() {
		if (recordingThread != null) {
			recordingThread.stopRecording();
			recordingThread = null;
		}
	}

	/** Stops feeding the view; the last levels stay shown. */
	public void releaseVisualizer() {
		visualizer = null;
	}

	@Override
	public void onAudioDataReceived(short[] data) {
		VisualizerView v = visualizer;
		if (v != null) {
			v.updateVisualizer(data);
		}
	}
}
