// Stand-in for the FancyCoverFlow widget: a Gallery (horizontal strip with selection) that can draw
// a faded mirror image of each item below it.
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class FancyCoverFlow extends Gallery {

	private boolean reflectionEnabled;
	private float reflectionRatio = 0.4f;
	private int reflectionGap = 20;

	public FancyCoverFlow(Context context) {
		super(context);
	}

	public FancyCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FancyCoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setReflectionEnabled(boolean reflectionEnabled) {
		this.reflectionEnabled = reflectionEnabled;
		invalidate();
	}

	public void setReflectionRatio(float reflectionRatio) {
		this.reflectionRatio = reflectionRatio;
		invalidate();
	}

	public void setReflectionGap(int reflectionGap) {
		this.reflectionGap = reflectionGap;
		invalidate();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (reflectionEnabled) {
			int mirror = child.getBottom() + reflectionGap;
			int save = canvas.saveLayerAlpha(child.getLeft(), mirror, child.getRight(),
					mirror + child.getHeight() * reflectionRatio, 70);
			canvas.scale(1, -1, 0, child.getBottom() + reflectionGap / 2f);
			super.drawChild(canvas, child, drawingTime);
			canvas.restoreToCount(save);
		}
		return more;
	}

	public static class LayoutParams extends Gallery.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
