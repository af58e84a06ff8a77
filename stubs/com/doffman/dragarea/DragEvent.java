// Stand-in for the DragArea library's DragEvent: the action (numbered as android.view.DragEvent's),
// the dragged data and the finger position in DragArea coordinates.
package com.doffman.dragarea;

import android.os.Bundle;

public class DragEvent {

	public static final int ACTION_DRAG_STARTED = 1;
	public static final int ACTION_DRAG_LOCATION = 2;
	public static final int ACTION_DROP = 3;
	public static final int ACTION_DRAG_ENDED = 4;

	private final int action;
	private final Bundle bundle;
	private final float x, y;

	DragEvent(int action, Bundle bundle, float x, float y) {
		this.action = action;
		this.bundle = bundle;
		this.x = x;
		this.y = y;
	}

	public int getAction() {
		return action;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
