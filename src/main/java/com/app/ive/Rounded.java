package com.app.ive;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

/** Circular pictures. */
public class Rounded {

	public static Bitmap MakeRoundImage(Bitmap src) {
		return MakeRoundImage(src, 0);
	}

	/** A circular copy of the centre of the bitmap inside a white ring of the given width in pixels. */
	public static Bitmap MakeRoundImage(Bitmap src, int border) {
		int size = Math.min(src.getWidth(), src.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float r = size / 2f;
		if (border > 0) {
			paint.setColor(Color.WHITE);
			canvas.drawCircle(r, r, r, paint);
		}
		paint.setShader(new BitmapShader(Bitmap.createBitmap(src, (src.getWidth() - size) / 2, (src.getHeight() - size) / 2, size, size),
				Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawCircle(r, r, Math.max(r - border, 1), paint);
		return out;
	}
}
