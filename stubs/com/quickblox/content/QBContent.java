/* Replaces the QuickBlox SDK's file storage: files are kept by the backend replacement server and served at /qb/blob/ID. */
package com.quickblox.content;

import android.net.Uri;

import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.server.Http;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

public class QBContent {
	public static void uploadFileTask(final File file, boolean publicAccess, String tags, QBEntityCallback<QBFile> callback,
			final QBProgressCallback progress) {
		Http.async(callback, new Http.Task<QBFile>() {
			public QBFile run() throws Exception {
				byte[] data = Files.readAllBytes(file.toPath());
				JSONObject r = new JSONObject(new String(Http.request("upload?name=" + Uri.encode(file.getName()), data), "UTF-8"));
				if (progress != null)
					Http.MAIN.post(new Runnable() {
						public void run() {
							progress.onProgressUpdate(100);
						}
					});
				return new QBFile(r.getInt("id"), r.getString("name"), Http.base + "blob/" + r.getInt("id"));
			}
		});
	}

	/** The whole file, as a stream that is still open in onSuccess. */
	public static void downloadFileTask(final int fileId, QBEntityCallback<InputStream> callback) {
		Http.async(callback, new Http.Task<InputStream>() {
			public InputStream run() throws Exception {
				return new ByteArrayInputStream(Http.request("blob/" + fileId, null));
			}
		});
	}
}
