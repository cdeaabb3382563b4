/*
 * Builds a UTF-8 form body from a string map, POSTs it with HttpURLConnection in doInBackground,
 * and hands the callback a success flag and some text in onPostExecute. The text is the reply
 * body, the error stream's text, or the exception's text. Set params with setParams or
 * setGenerateParams before execute. The success field carries the outcome from the background
 * thread to onPostExecute, which AsyncTask runs after doInBackground returns.
 */
package com.velverel.plugin.BaseUtil;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts its params form-encoded to the URL off the main thread, then calls back on the main thread:
 * success for an HTTP 200, with the reply body.
 */
public class HttpRequestTask extends AsyncTask<Void, Void, String> {
	private String url;
	private TaskCallback callback;
	/**
	 * This default empty map means a task executed without params posts an empty body.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	/**
	 * Written on the background thread and read in onPostExecute; AsyncTask runs these two in that
	 * order.
	 */
	private boolean success = false;

	public HttpRequestTask(String url, TaskCallback callback) {
		this.url = url;
		this.callback = callback;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	/**
	 * Sends clientId and func with each of the Lua params' own keys.
	 */
	public void setGenerateParams(int clientId, String func, JSONObject luaParams) {
		// Replaces any map given to setParams. Lua keys are put after clientId and func, so a Lua
		// key with the same name overrides them: with func "login" and luaParams {"func":"x"},
		// func is sent as "x".
		params = new HashMap<String, String>();
		params.put("clientId", String.valueOf(clientId));
		params.put("func", func);
		if (luaParams != null) {
			Iterator<String> keys = luaParams.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				params.put(key, luaParams.optString(key));
			}
		}
	}

	@Override
	protected String doInBackground(Void... unused) {
		try {
			StringBuilder body = new StringBuilder();
			// HashMap iteration order is unspecified, so the pairs go out in no fixed order.
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				// URLEncoder turns a space into '+', so the pair a="1 2" becomes "a=1+2". A null
				// key or value throws, which is caught below and reported as a failure.
				body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream output = connection.getOutputStream();
			output.write(body.toString().getBytes("UTF-8"));
			output.close();
			// Any status other than 200 counts as failure, including other 2xx codes such as 204.
			success = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			// getErrorStream may return null when there is no error body; the null check then
			// leaves the reply empty.
			InputStream input = success ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			if (input != null) {
				byte[] buffer = new byte[4096];
				// read returns -1 at end of stream, which ends the loop.
				for (int n; (n = input.read(buffer)) > 0;) {
					reply.write(buffer, 0, n);
				}
				input.close();
			}
			connection.disconnect();
			// The reply is always decoded as UTF-8, whatever charset the server declares.
			return reply.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
			// The exception's class name and message take the place of a reply body.
			return e.toString();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		callback.onTaskCallback(success, result);
	}
}
