// Stand-in for the DragArea library's DragArea: a FrameLayout in which startDrag makes the shadow
// follow the finger; on release the registered view under the finger gets ACTION_DROP (with the
// bundle), then every registered view gets ACTION_DRAG_ENDED. (Its listener and shadow types are
// this package's, named in full because View's own OnDragListener / DragShadowBuilder hide them.)
package com.doffman.dragarea;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DragArea extends FrameLayout {

	private final Map<View, com.doffman.dragarea.OnDragListener> listeners = new LinkedHashMap<View, com.doffman.dragarea.OnDragListener>();
	private Bundle dragData;
	private com.doffman.dragarea.DragShadowBuilder shadow;
	private final Point shadowSize = new Point();
	private final Point shadowTouch = new Point();
	private float dragX, dragY;
	private boolean childrenCancelled;

	public DragArea(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public DragArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public DragArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	public void addDragListener(View view, com.doffman.dragarea.OnDragListener listener) {
		listeners.put(view, listener);
	}

	/** Starts a drag from the shadow's view; the touch gesture in progress now moves and drops it. */
	public void startDrag(Bundle data, com.doffman.dragarea.DragShadowBuilder shadowBuilder) {
		dragData = data;
		shadow = shadowBuilder;
		shadow.onProvideShadowMetrics(shadowSize, shadowTouch);
		int[] area = new int[2], from = new int[2];
		getLocationOnScreen(area);
		shadow.getView().getLocationOnScreen(from);
		dragX = from[0] - area[0] + shadowTouch.x;
		dragY = from[1] - area[1] + shadowTouch.y;
		childrenCancelled = false;
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		send(DragEvent.ACTION_DRAG_STARTED);
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (shadow == null)
			return super.dispatchTouchEvent(ev);
		if (!childrenCancelled) {
			childrenCancelled = true;
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
		}
		dragX = ev.getX();
		dragY = ev.getY();
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (action == MotionEvent.ACTION_UP) {
				View target = viewAt(dragX, dragY);
				if (target != null)
					listeners.get(target).onDrag(target, new DragEvent(DragEvent.ACTION_DROP, dragData, dragX, dragY));
			}
			shadow = null;
			send(DragEvent.ACTION_DRAG_ENDED);
			dragData = null;
		} else {
			View target = viewAt(dragX, dragY);
			if (target != null)
				listeners.get(target).onDrag(target, new DragEvent(DragEvent.ACTION_DRAG_LOCATION, dragData, dragX, dragY));
		}
		invalidate();
		return true;
	}

	private void send(int action) {
		for (Map.Entry<View, com.doffman.dragarea.OnDragListener> e : new ArrayList<Map.Entry<View, com.doffman.dragarea.OnDragListener>>(listeners.entrySet()))
			e.getValue().onDrag(e.getKey(), new DragEvent(action, dragData, dragX, dragY));
	}

	/** The shown registered view under (x, y) of this area, the last registered one if several. */
	private View viewAt(float x, float y) {
		int[] area = new int[2], loc = new int[2];
		getLocationOnScreen(area);
		View found = null;
		for (View v : listeners.keySet()) {
			if (!v.isShown())
				continue;
			v.getLocationOnScreen(loc);
			float vx = area[0] + x - loc[0], vy = area[1] + y - loc[1];
			if (vx >= 0 && vy >= 0 && vx < v.getWidth() && vy < v.getHeight())
				found = v;
		}
		return found;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadow != null) {
			int save = canvas.save();
			canvas.translate(dragX - shadowTouch.x, dragY - shadowTouch.y);
			canvas.clipRect(0, 0, shadowSize.x, shadowSize.y);
			shadow.onDraw(canvas);
			canvas.restoreToCount(save);
		}
	}
}
