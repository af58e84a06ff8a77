/*
 * Runs a download-and-unpack job on an AsyncTask. doInBackground streams BASE_URL plus url into
 * zipPath, extracts each entry under dir, and deletes the zip on every path. onPostExecute, on the
 * main thread, relabels the button only when dir ends up non-empty. The constructor builds a
 * ConnectionClass only to refresh BASE_URL from resources before the request.
 */
package com.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Button;

import com.tellenex.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a zip from the web services to a temporary file, unpacks it into a folder, deletes the
 * zip and relabels the button "downloaded".
 */
public class DownloadFile extends AsyncTask<Void, Void, Boolean> {
	Context context;
	String url, zipPath, dir;
	Button button;

	public DownloadFile(Context context, String url, String zipPath, String dir, Button button) {
		this.context = context;
		this.url = url;
		this.zipPath = zipPath;
		this.dir = dir;
		this.button = button;
		new ConnectionClass(context);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File zip = new File(zipPath);
		try {
			zip.getParentFile().mkdirs();
			// open throws for an HTTP status of 400 or above, so an error page is not written out
			// as the zip. copy closes both streams.
			ConnectionClass.copy(ConnectionClass.open(ConnectionClass.BASE_URL + url, null, null).getInputStream(), new FileOutputStream(zip));
			File target = new File(dir);
			target.mkdirs();
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
			try {
				for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
					File f = new File(target, e.getName());
					if (e.isDirectory()) {
						f.mkdirs();
						continue;
					}
					f.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(f);
					byte[] buf = new byte[8192];
					// read returns -1 at the end of the current entry, so each output file
					// receives only that entry's bytes.
					for (int n; (n = zin.read(buf)) > 0;)
						out.write(buf, 0, n);
					out.close();
				}
			} finally {
				zin.close();
			}
			File[] files = target.listFiles();
			// Success means the folder holds anything at all, including files left from an earlier
			// run, not that this archive had entries.
			return files != null && files.length > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			zip.delete();
		}
	}

	@Override
	protected void onPostExecute(Boolean done) {
		if (done)
			button.setText(context.getResources().getString(R.string.downloaded));
	}
}
