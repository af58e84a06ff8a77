// Stand-in for the AndroidRecording library's VisualizerView: shows the recent sound levels as bars.
// updateVisualizer may be called from the recording thread.
package com.mivolia.androidrecording.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class VisualizerView extends View {

	private static final int BARS = 40;

	private final float[] levels = new float[BARS];
	private int next;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public VisualizerView(Context context) {
		this(context, null);
	}

	public VisualizerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VisualizerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setColor(Color.WHITE);
	}

	/** Adds the level (RMS, 0..1) of a block of 16-bit samples as the newest bar. */
	public void updateVisualizer(short[] data) {
		double sum = 0;
		for (short s : data)
			sum += (double) s * s;
		float level = data.length == 0 ? 0 : (float) Math.min(1, Math.sqrt(sum / data.length) / 8000);
		synchronized (levels) {
			levels[next] = level;
			next = (next + 1) % BARS;
		}
		postInvalidate();
	}

	/** Removes every bar. */
	public void clear() {
		synchronized (levels) {
			java.util.Arrays.fill(levels, 0);
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth() / (float) BARS, h = getHeight(), mid = h / 2;
		synchronized (levels) {
			for (int i = 0; i < BARS; i++) {
				float half = Math.max(1, levels[(next + i) % BARS] * mid);
				canvas.drawRect(i * w + w * 0.2f, mid - half, (i + 1) * w - w * 0.2f, mid + half, paint);
			}
		}
	}
}
