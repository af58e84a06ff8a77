// Stand-in for the CircularReveal library's ViewAnimationUtils: makes the circular reveal animator for a view.
package io.codetail.animation;

import android.view.View;

public class ViewAnimationUtils {

	/** Grows or shrinks a circle around (centerX, centerY) of the view; it clips when the view sits in a RevealFrameLayout. */
	public static SupportAnimator createCircularReveal(View view, int centerX, int centerY, float startRadius,
			float endRadius) {
		return new SupportAnimator(view, centerX, centerY, startRadius, endRadius);
	}
}
