package com.velvetor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Test access to the cloud stand-in of stubs/run. */
public class StandIns {
	/** A GET (form null) or form POST to the cloud stand-in, answered as JSON. */
	public static JSONObject http(String url, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes("UTF-8"));
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			body.write(buffer, 0, n);
		return new JSONObject(body.toString("UTF-8"));
	}

	/** The cloud stand-in's whole state (GET /stubs/state). */
	public static JSONObject state() throws Exception {
		return http("http://api.example/stubs/state", null);
	}

	/** Whether a request to the path that carried the value (as a password, token or other parameter) went over plain HTTP. */
	public static boolean sentPlain(String path, String value) throws Exception {
		return sentPlain(path, value, 0);
	}

	/** The same, among the plain requests the stand-in noted after the first `since` (as plainCount() gave it). */
	public static boolean sentPlain(String path, String value, int since) throws Exception {
		JSONArray plain = state().getJSONArray("plain");
		for (int i = since; i < plain.length(); i++) {
			JSONObject request = plain.getJSONObject(i);
			if (!request.getString("path").equals(path))
				continue;
			JSONObject params = request.getJSONObject("params");
			for (Iterator<String> keys = params.keys(); keys.hasNext();)
				if (params.getString(keys.next()).equals(value))
					return true;
		}
		return false;
	}

	/** How many plain requests the stand-in has noted so far (it keeps them while it runs, across test runs). */
	public static int plainCount() throws Exception {
		return state().getJSONArray("plain").length();
	}
}
