/*
 * Resolves a picked or captured media Uri to a local file path by trying three routes in order. A
 * file Uri gives its own path. A document id or the media store's _data column gives a built or
 * looked-up path. Otherwise the content is copied into the cache folder. Any exception along the
 * way makes the result null.
 */
package com.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

/** Turns a picked or captured media Uri into a file path. */
public class ImageFilePath {

	/** The file path of the Uri, or null. Content without a file path is copied to the cache folder. */
	public static String getPath(Context context, Uri uri) {
		try {
			if ("file".equalsIgnoreCase(uri.getScheme()))
				return uri.getPath();
			Uri contentUri = uri;
			String selection = null;
			String[] args = null;
			if (DocumentsContract.isDocumentUri(context, uri)) {
				String id = DocumentsContract.getDocumentId(uri);
				// Document ids hold a kind and a key around a colon, e.g. "image:42" splits to
				// {"image", "42"}, and "42" then fills the _id selection below.
				String[] split = id.split(":");
				if ("com.android.externalstorage.documents".equals(uri.getAuthority()))
					return Environment.getExternalStorageDirectory() + File.separator + split[1];
				if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
					contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
				} else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
					contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
							: "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					selection = "_id=?";
					args = new String[] { split[1] };
				}
			}
			String path = null;
			try {
				// The query asks only for the _data column; a provider that lacks it, returns no
				// row or throws just leaves path null for the cache copy below.
				Cursor cursor = context.getContentResolver().query(contentUri, new String[] { "_data" }, selection, args, null);
				if (cursor != null) {
					if (cursor.moveToFirst())
						path = cursor.getString(0);
					cursor.close();
				}
			} catch (Exception e) {
			}
			if (path == null) {
				File f = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
				// The copy reads the original uri, not contentUri, so it still works when the
				// lookup above failed; the millisecond time stamp gives each pick its own file
				// name.
				ConnectionClass.copy(context.getContentResolver().openInputStream(uri), new FileOutputStream(f));
				path = f.getAbsolutePath();
			}
			return path;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
