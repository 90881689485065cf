/*
 * A background GET that parses the reply as a JSON array. It reuses UrlJsonObjectAsyncTask's
 * static request, error-message and toast helpers.
 */
package com.gallara.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Like UrlJsonObjectAsyncTask, for a GET whose reply is a JSON array.
 */
public class UrlJsonArrayAsyncTask extends AsyncTask<String, Void, JSONArray> {
	protected Context context;
	protected String errorMessage;

	public UrlJsonArrayAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected JSONArray doInBackground(String... urls) {
		try {
			// No payload is passed, so the request is always a GET. Only the first URL argument is
			// used.
			return new JSONArray(UrlJsonObjectAsyncTask.request(urls[0], null));
		} catch (Exception e) {
			// Written on the worker thread and read on the UI thread in onPostExecute and
			// validateJson.
			errorMessage = UrlJsonObjectAsyncTask.getErrorMessage(context, e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONArray json) {
		// Shows a toast only when the call failed. An override that skips super loses that toast.
		UrlJsonObjectAsyncTask.showError(context, errorMessage);
	}

	protected JsonValidationResult validateJson(JSONArray json) throws IOException, JSONException {
		return json == null ? new JsonValidationResult(errorMessage) : new JsonValidationResult();
	}
}
