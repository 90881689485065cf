/*
 * Runs one POST of a prepared JSON string through UrlJsonObjectAsyncTask and turns the JSON object
 * response into exactly one callback call: onError when validation reports an error or throws,
 * onComplete with the object otherwise.
 */
package com.gallara.rxlocal.service;

import android.content.Context;

import com.gallara.rxlocalmobile.R;
import com.gallara.util.JsonValidationResult;
import com.gallara.util.UrlJsonObjectAsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RxLocalPostRequest extends UrlJsonObjectAsyncTask {

	protected RxLocalServiceCallback callback ;
	
	public RxLocalPostRequest(Context context, String postPayload, RxLocalServiceCallback postCallback) {
		super(context);
		
		// postPayload is a superclass field; this constructor only stores it.
		this.postPayload = postPayload;
		this.callback = postCallback;
	}
	
	@Override
	public boolean cancelRequest(boolean mayInterruptIfRunning) {
		// onError is called with null before cancelling, so callback implementations must accept a
		// null error.
		callback.onError(null);
		return super.cancel(mayInterruptIfRunning);
	}
	
    @Override
    protected void onPostExecute(JSONObject json) {
    	JsonValidationResult result = new JsonValidationResult();
    	
		try {
			result = this.validateJson(json);
		} catch (IOException | JSONException e) {
			// reported through the one onError below
			result = new JsonValidationResult(context.getString(R.string.unexpected_error));
			e.printStackTrace();
		} finally {
			// The superclass step runs in finally, whether validation succeeds or throws, before
			// the callback fires.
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
    

}
