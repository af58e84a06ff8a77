// Stand-in for the AndroidRecording library's AudioRecordingThread: records the microphone
// (AudioRecord, 44.1 kHz mono 16-bit) into a WAV file at the given path until stopRecording(),
// handing each block of samples to the listener.
package com.mivolia.androidrecording.audio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioRecordingThread extends Thread {

	private static final int SAMPLING_RATE = 44100;
	private static final int HEADER_SIZE = 44;

	private final String fileName;
	private final AudioDataReceivedListener listener;
	private volatile boolean isRecording = true;

	public AudioRecordingThread(String fileName, AudioDataReceivedListener listener) {
		this.fileName = fileName;
		this.listener = listener;
	}

	@Override
	public void run() {
		File file = new File(fileName);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		RandomAccessFile out = null;
		AudioRecord record = null;
		long dataLength = 0;
		try {
			out = new RandomAccessFile(file, "rw");
			out.setLength(0);
			out.write(new byte[HEADER_SIZE]);
			int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT), SAMPLING_RATE / 2);
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			short[] buffer = new short[bufferSize / 2];
			byte[] bytes = new byte[buffer.length * 2];
			record.startRecording();
			long startNanos = System.nanoTime();
			while (isRecording) {
				int n = record.read(buffer, 0, buffer.length);
				// read() blocks on a device; a recorder that answers at once is held to the clock.
				long ahead = dataLength * 500 / SAMPLING_RATE - (System.nanoTime() - startNanos) / 1000000;
				if (n <= 0 || ahead > 0) {
					Thread.sleep(n <= 0 ? 20 : ahead);
					if (n <= 0)
						continue;
				}
				for (int i = 0; i < n; i++) {
					bytes[2 * i] = (byte) buffer[i];
					bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
				}
				out.write(bytes, 0, 2 * n);
				dataLength += 2 * n;
				if (listener != null) {
					short[] block = new short[n];
					System.arraycopy(buffer, 0, block, 0, n);
					listener.onAudioDataReceived(block);
				}
			}
		} catch (Exception e) {
			Log.e("AudioRecordingThread", "recording failed", e);
		} finally {
			if (record != null) {
				try {
					record.stop();
				} catch (Exception e) {
				}
				record.release();
			}
			if (out != null) {
				try {
					writeWavHeader(out, dataLength);
					out.close();
				} catch (IOException e) {
					Log.e("AudioRecordingThread", "closing " + fileName, e);
				}
			}
		}
	}

	/** Ends the recording and waits until the file is complete. */
	public void stopRecording() {
		isRecording = false;
		try {
			join(3000);
		} catch (InterruptedException e) {
		}
	}

	private static void writeWavHeader(RandomAccessFile out, long dataLength) throws IOException {
		int byteRate = SAMPLING_RATE * 2;
		out.seek(0);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes((int) (36 + dataLength)));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1)); // PCM
		out.writeShort(Short.reverseBytes((short) 1)); // mono
		out.writeInt(Integer.reverseBytes(SAMPLING_RATE));
		out.writeInt(Integer.reverseBytes(byteRate));
		out.writeShort(Short.reverseBytes((short) 2)); // block align
		out.writeShort(Short.reverseBytes((short) 16)); // bits per sample
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes((int) dataLength));
	}
}
