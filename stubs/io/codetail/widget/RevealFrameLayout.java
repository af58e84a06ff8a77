// Stand-in for the CircularReveal library's RevealFrameLayout: a FrameLayout that draws the child
// under a running circular reveal clipped to the reveal circle.
package io.codetail.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class RevealFrameLayout extends FrameLayout {

	private final Path clip = new Path();
	private View revealView;
	private float centerX, centerY, radius;

	public RevealFrameLayout(Context context) {
		super(context);
	}

	public RevealFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RevealFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Clips child to the circle of radius around (x, y) in its own coordinates; a negative radius ends the clip. */
	public void setRevealClip(View child, float x, float y, float radius) {
		revealView = radius < 0 ? null : child;
		centerX = x;
		centerY = y;
		this.radius = radius;
		invalidate();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child != revealView)
			return super.drawChild(canvas, child, drawingTime);
		int save = canvas.save();
		clip.reset();
		clip.addCircle(child.getLeft() + centerX, child.getTop() + centerY, radius, Path.Direction.CW);
		canvas.clipPath(clip);
		boolean more = super.drawChild(canvas, child, drawingTime);
		canvas.restoreToCount(save);
		return more;
	}
}
