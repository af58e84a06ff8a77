/*
 * Reads the bitmap from Functions.photo, shows it, and lets the user switch among colour-matrix
 * effects. Each effect is rendered fresh from the untouched original, so effects never stack. Only
 * the done button writes the current result back to Functions.photo and sets RESULT_FIRST_USER;
 * any other way out leaves Functions.photo as it was.
 */
package com.effects;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.tellenex.R;
import com.utils.Functions;

/**
 * Shows the picture in Functions.photo and applies the colour effect the user picks. Done keeps
 * the result in Functions.photo and returns result code 1, which every caller reads as "use
 * Functions.photo"; back leaves the picture as it was.
 */
public class EffectsFilterActivity extends Activity implements View.OnClickListener {

	/**
	 * original is never drawn on; result is either original itself or the last filtered copy.
	 */
	private Bitmap original, result;
	private ImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		original = Functions.photo;
		// With no photo to edit, the screen closes at once without setting a result.
		if (original == null) {
			finish();
			return;
		}
		result = original;
		setContentView(R.layout.effects_filter);
		image = (ImageView) findViewById(R.id.effects_image);
		image.setImageBitmap(original);
		findViewById(R.id.effect_none).setOnClickListener(this);
		findViewById(R.id.effect_grayscale).setOnClickListener(this);
		findViewById(R.id.effect_sepia).setOnClickListener(this);
		findViewById(R.id.effect_invert).setOnClickListener(this);
		findViewById(R.id.effects_done).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.effects_done) {
			// If no effect was picked, result is the same bitmap as original.
			Functions.photo = result;
			setResult(RESULT_FIRST_USER);
			finish();
			return;
		}
		ColorMatrix matrix = new ColorMatrix();
		if (id == R.id.effect_grayscale) {
			// Saturation 0 turns each pixel into its grey luminance.
			matrix.setSaturation(0);
		} else if (id == R.id.effect_sepia) {
			matrix.setSaturation(0);
			ColorMatrix tone = new ColorMatrix();
			// After the greyscale step, red is kept and green and blue are scaled down; a grey of
			// 200 becomes (200, 190, 164).
			tone.setScale(1f, 0.95f, 0.82f, 1f);
			matrix.postConcat(tone);
		} else if (id == R.id.effect_invert) {
			// Each colour channel becomes 255 minus itself and alpha is kept; for example, red 55
			// becomes 200.
			matrix.set(new float[] { -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 });
		} else {
			// The none button, and any other id, restores the original without drawing.
			result = original;
			image.setImageBitmap(result);
			return;
		}
		// Each effect draws into a new ARGB_8888 bitmap the size of the original, so the original
		// stays intact for the next choice.
		result = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(result).drawBitmap(original, 0, 0, paint);
		image.setImageBitmap(result);
	}
}
