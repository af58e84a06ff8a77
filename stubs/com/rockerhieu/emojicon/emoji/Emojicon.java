// Stand-in for the Emojicon library's emoji.Emojicon: one emoji character (a String), as the
// emoji grid hands it to OnEmojiconClickedListener.
package com.rockerhieu.emojicon.emoji;

public class Emojicon {

	private final String emoji;

	public Emojicon(String emoji) {
		this.emoji = emoji;
	}

	public static Emojicon fromCodePoint(int codePoint) {
		return new Emojicon(new String(Character.toChars(codePoint)));
	}

	public String getEmoji() {
		return emoji;
	}

	@Override
	public String toString() {
		return emoji;
	}
}
