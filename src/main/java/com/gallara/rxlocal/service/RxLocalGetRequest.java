package com.gallara.rxlocal.service;

import android.content.Context;

import com.gallara.rxlocalmobile.R;
import com.gallara.util.JsonHelper;
import com.gallara.util.JsonValidationResult;
import com.gallara.util.UrlJsonArrayAsyncTask;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * GET task that fills %name% placeholders in the URL from tokens before requesting a JSON array.
 */
public class RxLocalGetRequest extends UrlJsonArrayAsyncTask {

	protected HashMap<String, String> tokens;
	protected RxLocalServiceCallback callback;

	
	public RxLocalGetRequest(Context context, HashMap<String, String> tokens, RxLocalServiceCallback postCallback) {
		super(context);
		
		this.tokens = tokens;
		this.callback = postCallback;
	}
	
    @Override
    protected void onPostExecute(JSONArray json) {
    	// validateJson's result decides between onError and onComplete; a failure to validate is
    	// an error.
    	JsonValidationResult result = new JsonValidationResult();
    	
		try {
			result = this.validateJson(json);
		} catch (IOException | JSONException e) {
			// reported through the one onError below
			result = new JsonValidationResult(context.getString(R.string.unexpected_error));
			e.printStackTrace();
		} finally {
			// The base class finishes its work before any callback below runs.
			super.onPostExecute(json);
		}
		
		// fire the Error event
		if (result.isError()) {
			callback.onError(result);
		}
		else {
			// fire the Complete event			
			callback.onComplete(json);
		}
    }
    
    
    /*
     * Do the replacement on the tokens
     */
    @Override
	protected JSONArray doInBackground(String... urls) {
		
    	if (tokens != null) {
			// Runs on the background thread and only replaces placeholders in the first URL.
			urls[0] = JsonHelper.replaceTokens(tokens, urls[0]);
    	}
		
		return super.doInBackground(urls);
	}
    
}
