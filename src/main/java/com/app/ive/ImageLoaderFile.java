package com.app.ive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.utils.Functions;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows pictures from files in ImageViews: decoded scaled down off the main thread and kept in a
 * memory cache shared by all loaders. A view keeps its current picture when the path is empty,
 * missing or a URL. The other loaders change only which paths they take and how a path becomes a
 * bitmap.
 */
public class ImageLoaderFile {
	static final int SIZE = 400;
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private static final ExecutorService executor = Executors.newFixedThreadPool(5, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});
	/** The key each view waits for, so a recycled view shows only its latest picture. */
	private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	final Context context;

	public ImageLoaderFile(Context context) {
		this.context = context;
	}

	public void DisplayImage(final String path, final ImageView view) {
		if (!accepts(path)) {
			views.remove(view);
			return;
		}
		final String key = getClass().getName() + path;
		views.put(view, key);
		Bitmap bitmap = cache.get(key);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		executor.submit(new Runnable() {
			public void run() {
				if (!key.equals(views.get(view)))
					return;
				final Bitmap loaded;
				try {
					loaded = decode(path);
				} catch (Throwable e) {
					e.printStackTrace();
					return;
				}
				if (loaded == null)
					return;
				cache.put(key, loaded);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (key.equals(views.get(view)))
							view.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	boolean accepts(String path) {
		return path != null && !path.equals("") && !path.startsWith("http");
	}

	/** The picture of the file scaled down to about SIZE pixels, or null. */
	Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = Functions.calculateInSampleSize(options, SIZE, SIZE);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public void clearCache() {
		cache.evictAll();
	}
}
