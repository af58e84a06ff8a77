// Stand-in for libstreaming's AudioQuality: sampling rate and bit rate of the audio stream.
package net.majorkernelpanic.streaming.audio;

public class AudioQuality {

	public final int samplingRate;
	public final int bitRate;

	public AudioQuality(int samplingRate, int bitRate) {
		this.samplingRate = samplingRate;
		this.bitRate = bitRate;
	}
}
