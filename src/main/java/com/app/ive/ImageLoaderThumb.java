package com.app.ive;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

/** ImageLoaderFile that shows a frame of each video file. */
public class ImageLoaderThumb extends ImageLoaderFile {

	public ImageLoaderThumb(Context context) {
		super(context);
	}

	@Override
	Bitmap decode(String path) {
		return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
	}
}
