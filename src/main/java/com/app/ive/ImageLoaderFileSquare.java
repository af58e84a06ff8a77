/*
 * Decodes through the parent's scaled-down path, then centre-crops to a square whose side is the
 * shorter edge; for example, 400x300 becomes 300x300.
 */
package com.app.ive;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

/** ImageLoaderFile that centre-crops each picture to a square. */
public class ImageLoaderFileSquare extends ImageLoaderFile {

	public ImageLoaderFileSquare(Context context) {
		super(context);
	}

	@Override
	Bitmap decode(String path) {
		Bitmap b = super.decode(path);
		if (b == null)
			return null;
		int size = Math.min(b.getWidth(), b.getHeight());
		return ThumbnailUtils.extractThumbnail(b, size, size);
	}
}
