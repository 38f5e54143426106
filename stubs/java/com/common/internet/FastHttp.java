package com.common.internet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the small in-house HTTP helper that no registry serves. Each call runs one real
 * HTTP or HTTPS request on a background thread and hands its {@link ResponseEntity} to the
 * callback on that thread.
 */
public class FastHttp {

	private static final int TIMEOUT = 10000;

	/** POSTs params as a form. */
	public static void ajax(final String url, final HashMap<String, String> params, final AjaxCallBack callBack) {
		request(url, encode(params), callBack);
	}

	public static void ajaxGet(String url, AjaxCallBack callBack) {
		request(url, null, callBack);
	}

	/** GETs url with params added to its query. */
	public static void ajaxGet(String url, HashMap<String, String> params, AjaxCallBack callBack) {
		String query = encode(params);
		if (query.length() > 0)
			url = url + (url.contains("?") ? "&" : "?") + query;
		request(url, null, callBack);
	}

	private static void request(final String url, final String form, final AjaxCallBack callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResponseEntity response = execute(url, form);
				if (callBack != null)
					callBack.callBack(response);
			}
		}).start();
	}

	private static ResponseEntity execute(String url, String form) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (form != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return new ResponseEntity(ResponseEntity.FAILURE, null);
			String body = read(connection.getInputStream());
			return new ResponseEntity(body.length() > 0 ? ResponseEntity.SUCCESS : ResponseEntity.FAILURE, body);
		} catch (IOException e) {
			return new ResponseEntity(ResponseEntity.FAILURE, null);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	private static String encode(Map<String, String> params) {
		StringBuilder query = new StringBuilder();
		if (params == null)
			return "";
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (query.length() > 0)
					query.append('&');
				query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return query.toString();
	}
}
