/*
 * Supplies a drag shadow sized to the drawable's intrinsic dimensions, with the finger anchored at
 * the stored touch point, and paints the drawable at that same size. The view is passed only to
 * the superclass.
 */
package com.utils;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.doffman.dragarea.DragShadowBuilder;

/** A drag shadow that draws a drawable (the dragged picture) held at the given touch point. */
public class DrawableDragShadowBuilder extends DragShadowBuilder {
	private final Drawable drawable;
	private final Point touch;

	public DrawableDragShadowBuilder(View view, Drawable drawable, Point touch) {
		super(view);
		this.drawable = drawable;
		this.touch = touch;
	}

	@Override
	public void onProvideShadowMetrics(Point size, Point touchPoint) {
		size.set(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		touchPoint.set(touch.x, touch.y);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Bounds are set on every draw, so bounds left on the drawable by another user do not
		// change the shadow.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
	}
}
