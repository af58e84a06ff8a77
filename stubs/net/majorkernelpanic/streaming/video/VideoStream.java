// Stand-in for libstreaming's VideoStream: the session's video track, reduced to its quality (no media).
package net.majorkernelpanic.streaming.video;

public class VideoStream {

	private final VideoQuality quality;

	public VideoStream(VideoQuality quality) {
		this.quality = quality;
	}

	public VideoQuality getVideoQuality() {
		return quality;
	}
}
