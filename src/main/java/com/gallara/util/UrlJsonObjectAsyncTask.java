/*
 * Shares one HTTP helper with the array task. doInBackground calls request, which opens the
 * connection, optionally writes the JSON body, and reads either the reply or the error body. Any
 * exception becomes errorMessage through getErrorMessage, which also logs it. onPostExecute then
 * shows that message as a long toast on the UI thread. errorMessage is written on the worker
 * thread and only read afterwards, by onPostExecute and validateJson.
 */
package com.gallara.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.gallara.rxlocalmobile.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests a URL off the UI thread and parses the reply as a JSON object: a POST of postPayload
 * when one is set, else a GET. A failed call yields null, and its message (the service's own, or a
 * generic one when the service can't be reached) is shown to the user and handed out by
 * validateJson.
 */
public class UrlJsonObjectAsyncTask extends AsyncTask<String, Void, JSONObject> {
	private static final String ERROR_MESSAGE_KEY = "ErrorMessage";
	/**
	 * Applies both to connecting and to each read, so a server that never answers fails the call
	 * after 30 seconds in either phase.
	 */
	private static final int TIMEOUT_MILLIS = 30000;

	protected Context context;
	/**
	 * Set before execute to make the call a POST. Leaving it null keeps the call a GET.
	 */
	protected String postPayload;
	protected String errorMessage;

	public UrlJsonObjectAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected JSONObject doInBackground(String... urls) {
		try {
			// Any failure ends in the catch and yields null: a network error, an HTTP error status
			// or an unparseable reply.
			return new JSONObject(request(urls[0], postPayload));
		} catch (Exception e) {
			errorMessage = getErrorMessage(context, e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		// Does nothing on success, because errorMessage stays null.
		showError(context, errorMessage);
	}

	/**
	 * This version throws neither declared exception. It only checks whether the result is null.
	 */
	protected JsonValidationResult validateJson(JSONObject json) throws IOException, JSONException {
		return json == null ? new JsonValidationResult(errorMessage) : new JsonValidationResult();
	}

	public boolean cancelRequest(boolean mayInterruptIfRunning) {
		return cancel(mayInterruptIfRunning);
	}

	/**
	 * Returns the reply body. An HTTP error status throws ServiceException with the reply's
	 * ErrorMessage.
	 */
	static String request(String url, String payload) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("Accept", "application/json");
			if (payload != null) {
				// setDoOutput must come before getOutputStream. The body is sent as UTF-8 to match
				// the declared charset.
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(payload.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			// getResponseCode sends the request and waits for the status line.
			int status = connection.getResponseCode();
			// Any status of 400 or more counts as failure. For example, a 404 whose body is
			// {'ErrorMessage': 'Not found'} throws ServiceException('Not found'). A body that is
			// not JSON, or lacks that key, throws JSONException instead, which ends as the generic
			// message.
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
				String body = read(connection.getErrorStream());
				throw new ServiceException(new JSONObject(body).getString(ERROR_MESSAGE_KEY));
			}
			return read(connection.getInputStream());
		} finally {
			// Runs on every path, including after a ServiceException is thrown.
			connection.disconnect();
		}
	}

	static String getErrorMessage(Context context, Exception e) {
		RxLocalLogger.logException(e);
		// Only a ServiceException's text reaches the user. Every other exception shows the
		// unexpected_error string.
		return e instanceof ServiceException ? e.getMessage() : context.getString(R.string.unexpected_error);
	}

	static void showError(Context context, String errorMessage) {
		// A null message means success, so no toast is shown.
		if (errorMessage != null) {
			Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		// The reply is decoded as UTF-8 whatever charset the server declares.
		return out.toString("UTF-8");
	}

	/**
	 * The service refused the call; the message is the one it gave.
	 */
	static class ServiceException extends IOException {
		ServiceException(String message) {
			super(message);
		}
	}
}
