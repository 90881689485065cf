/*
 * Receives the outcome of one RxLocal request: parsed JSON on success, or a validation result,
 * possibly null, on error.
 */
package com.gallara.rxlocal.service;

import com.gallara.util.JsonValidationResult;

public interface RxLocalServiceCallback
{
	public void onComplete(Object result);
    public void onError(JsonValidationResult error);
}
