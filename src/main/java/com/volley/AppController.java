/*
 * Keeps a static handle to the running application and builds one Volley queue and one image
 * loader on first demand, so every screen shares a single memory cache of bitmaps; getInstance
 * returns null until onCreate has run.
 */
package com.volley;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/** The application: holds the Volley request queue and image loader the screens share. */
public class AppController extends Application {
	private static AppController instance;
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static synchronized AppController getInstance() {
		return instance;
	}

	public ImageLoader getImageLoader() {
		if (imageLoader == null) {
			if (requestQueue == null)
				requestQueue = Volley.newRequestQueue(this);
			// The budget is in bytes, since sizeOf counts each bitmap's bytes: with a 256 MB heap
			// limit it is 32 MB, and a 40x40 ARGB_8888 bitmap takes 6400 of them.
			final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getByteCount();
				}
			};
			imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			});
		}
		return imageLoader;
	}
}
