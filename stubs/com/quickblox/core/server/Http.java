/*
 * Internal plumbing of the QuickBlox SDK replacement (no SDK counterpart): finds the backend replacement
 * server (http://127.0.0.1:8765/qb/, derived from the string resource base_url), makes JSON calls to it off
 * the main thread and hands results to the callbacks on the main thread.
 */
package com.quickblox.core.server;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Http {
	public static String base = "http://127.0.0.1:8765/qb/";
	/** The signed-in user (REST session user, then the chat user). */
	public static int userId;
	public static final Handler MAIN = new Handler(Looper.getMainLooper());
	/** One worker keeps REST calls and sent messages in the order they were made. */
	static final ExecutorService WORK = Executors.newSingleThreadExecutor();

	public interface Task<T> {
		T run() throws Exception;
	}

	public static void setContext(Context ctx) {
		try {
			int id = ctx.getResources().getIdentifier("base_url", "string", ctx.getPackageName());
			if (id != 0)
				base = new URL(new URL(ctx.getString(id)), "/qb/").toString();
		} catch (Exception e) {
		}
	}

	public static byte[] request(String path, byte[] post) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setConnectTimeout(10000);
		if (post != null) {
			c.setDoOutput(true);
			OutputStream os = c.getOutputStream();
			os.write(post);
			os.close();
		}
		if (c.getResponseCode() != 200)
			throw new IOException("HTTP " + c.getResponseCode() + " " + path);
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** POSTs {key, value, ...} to /qb/op; a reply holding "errors" becomes an exception. */
	public static JSONObject call(String op, Object... kv) throws Exception {
		JSONObject req = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			req.put((String) kv[i], kv[i + 1] instanceof Collection ? new JSONArray((Collection<?>) kv[i + 1]) : kv[i + 1]);
		JSONObject res = new JSONObject(new String(request(op, req.toString().getBytes("UTF-8")), "UTF-8"));
		if (res.has("errors"))
			throw new QBError(res.getJSONArray("errors").join(",").replace("\"", ""));
		return res;
	}

	public static class QBError extends Exception {
		public QBError(String m) {
			super(m);
		}
	}

	/** Runs task off the main thread; its result reaches cb on the main thread (null result: onSuccess()). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> void async(final QBEntityCallback cb, final Task<T> task) {
		WORK.execute(new Runnable() {
			public void run() {
				Object r;
				try {
					r = task.run();
				} catch (Exception e) {
					r = e;
				}
				final Object res = r;
				if (cb != null)
					MAIN.post(new Runnable() {
						public void run() {
							if (res instanceof Exception)
								cb.onError(new ArrayList<String>(Arrays.asList(String.valueOf(((Exception) res).getMessage()))));
							else if (res == null)
								cb.onSuccess();
							else
								cb.onSuccess(res, new Bundle());
						}
					});
			}
		});
	}

	public static void send(final String op, final Object... kv) {
		async(null, new Task<Object>() {
			public Object run() throws Exception {
				return call(op, kv);
			}
		});
	}

	public static ArrayList<Integer> ints(JSONArray a) {
		ArrayList<Integer> l = new ArrayList<Integer>();
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.optInt(i));
		return l;
	}
}
