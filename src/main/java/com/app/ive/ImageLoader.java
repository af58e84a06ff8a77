/*
 * Takes any non-empty path, URLs included. Each one is downloaded into the cache directory before
 * the inherited decode scales it down.
 */
package com.app.ive;

import android.content.Context;
import android.graphics.Bitmap;

import com.utils.ConnectionClass;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

/** ImageLoaderFile for URLs: each picture is downloaded once into the app's cache folder. */
public class ImageLoader extends ImageLoaderFile {

	public ImageLoader(Context context) {
		super(context);
	}

	@Override
	boolean accepts(String url) {
		return url != null && !url.equals("");
	}

	@Override
	Bitmap decode(String url) {
		File file = new File(context.getCacheDir(), "img" + url.hashCode());
		try {
			// A file already in the cache is decoded without a new download.
			if (!file.exists())
				ConnectionClass.copy(new URL(url).openStream(), new FileOutputStream(file));
		} catch (Exception e) {
			// Removing a partial file keeps a failed download from being treated as cached next
			// time.
			file.delete();
			return null;
		}
		return super.decode(file.getAbsolutePath());
	}
}
