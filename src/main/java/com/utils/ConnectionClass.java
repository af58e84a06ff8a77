package com.utils;

import android.content.Context;

import com.tellenex.R;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * The HTTP calls to the app's web services. Callers pass the script name relative to BASE_URL.
 * Every call returns the response body, or null on any failure; none throws.
 */
public class ConnectionClass {
	public static String BASE_URL = "http://127.0.0.1:8765/webservices/";
	public static String IMG_URL = "http://127.0.0.1:8765/img/";

	public ConnectionClass(Context context) {
		try {
			BASE_URL = context.getString(R.string.base_url);
			IMG_URL = BASE_URL.substring(0, BASE_URL.indexOf('/', 8)) + "/img/";
		} catch (Exception e) {
		}
	}

	/** GET of an absolute URL. Only the loopback server is ever called; others answer null. */
	public String getData(String url) {
		try {
			String host = new URL(url).getHost();
			if (!host.equals("127.0.0.1") && !host.equals("localhost"))
				return null;
		} catch (Exception e) {
			return null;
		}
		return request(url, null, null);
	}

	public String connectToServerFunc(String url) {
		return request(BASE_URL + url, null, null);
	}

	public String connectToServerFunc_NameValue(String url, List<NameValuePair> params) {
		return postForm(url, params);
	}

	public String connectToServerAdmin(String url, List<NameValuePair> params) {
		return postForm(url, params);
	}

	public static String getJSONResponseFromPOSTURL(String url, String json) {
		try {
			return request(BASE_URL + url, "application/json; charset=utf-8", json.getBytes("UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	public static String getJSONResponseFromPOSTURL(String url, List<NameValuePair> params) {
		return postForm(url, params);
	}

	static String postForm(String url, List<NameValuePair> params) {
		try {
			StringBuilder sb = new StringBuilder();
			for (NameValuePair p : params) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
			return request(BASE_URL + url, "application/x-www-form-urlencoded; charset=utf-8", sb.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	/** Opens a connection; with a body it is a POST of that body with the given content type. */
	static HttpURLConnection open(String url, String contentType, byte[] body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(15000);
		con.setReadTimeout(30000);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", contentType);
			con.setFixedLengthStreamingMode(body.length);
			OutputStream os = con.getOutputStream();
			os.write(body);
			os.close();
		}
		if (con.getResponseCode() >= 400)
			throw new Exception("HTTP " + con.getResponseCode() + " " + url);
		return con;
	}

	/** The body of a GET (body null) or POST as text, or null on failure. */
	static String request(String url, String contentType, byte[] body) {
		HttpURLConnection con = null;
		try {
			con = open(url, contentType, body);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(con.getInputStream(), out);
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	/** Copies the stream to the end and closes both sides. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}
}
