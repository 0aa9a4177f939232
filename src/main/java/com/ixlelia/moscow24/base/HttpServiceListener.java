/*
 * Callbacks for an asynchronous HTTP request: before it starts, then its outcome.
 */
package com.ixlelia.moscow24.base;

public interface HttpServiceListener {
	public void httpServicePreExecute();

	public void httpServiceOnResponseSuccess(String responseData);

	public void httpServiceOnResponseFailure();
}
