// Stand-in for the AndroidRecording library's AudioDataReceivedListener: gets each block of recorded
// 16-bit samples (on the recording thread), e.g. to pass to VisualizerView.updateVisualizer.
package com.mivolia.androidrecording.audio;

public interface AudioDataReceivedListener {
	void onAudioDataReceived(short[] data);
}
