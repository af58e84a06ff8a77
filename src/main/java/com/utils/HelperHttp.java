package com.utils;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/** Multipart upload of form fields and an optional image. */
public class HelperHttp {

	/** Posts the fields, plus the file as part "image" when given; returns the body or null. */
	public static String uploadFile(File file, String url, List<NameValuePair> params) {
		try {
			String boundary = "----" + System.currentTimeMillis();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (NameValuePair p : params)
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getName() + "\"\r\n\r\n"
						+ (p.getValue() == null ? "" : p.getValue()) + "\r\n").getBytes("UTF-8"));
			if (file != null && file.exists()) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"" + file.getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				// closing a byte array stream has no effect, so the body can still be written
				ConnectionClass.copy(new FileInputStream(file), body);
				body.write("\r\n".getBytes("UTF-8"));
			}
			body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			return ConnectionClass.request(url, "multipart/form-data; boundary=" + boundary, body.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
