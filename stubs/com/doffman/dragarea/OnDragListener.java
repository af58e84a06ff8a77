// Stand-in for the DragArea library's OnDragListener: receives the drag events for the view it was registered with.
package com.doffman.dragarea;

import android.view.View;

public interface OnDragListener {
	void onDrag(View view, DragEvent event);
}
