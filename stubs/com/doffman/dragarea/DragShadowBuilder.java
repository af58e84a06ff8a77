// Stand-in for the DragArea library's DragShadowBuilder: what a DragArea draws under the finger
// while dragging. By default the dragged view itself, touched at its centre; subclasses override
// onProvideShadowMetrics / onDraw.
package com.doffman.dragarea;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

public class DragShadowBuilder {

	private final View view;

	public DragShadowBuilder(View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}

	/** Fills size with the shadow's size and touch with the point of the shadow under the finger. */
	public void onProvideShadowMetrics(Point size, Point touch) {
		size.set(view.getWidth(), view.getHeight());
		touch.set(view.getWidth() / 2, view.getHeight() / 2);
	}

	/** Draws the shadow with its top left corner at (0, 0). */
	public void onDraw(Canvas canvas) {
		view.draw(canvas);
	}
}
