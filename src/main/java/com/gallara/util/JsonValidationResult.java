/*
 * An immutable result holder in which a non-null message alone marks failure.
 */
package com.gallara.util;

/**
 * The outcome of a service call: no error, or the message the service (or the failed connection)
 * gave.
 */
public class JsonValidationResult {
	private final String errorMessage;

	/**
	 * The no-argument form means success.
	 */
	public JsonValidationResult() {
		this(null);
	}

	public JsonValidationResult(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isError() {
		return errorMessage != null;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
