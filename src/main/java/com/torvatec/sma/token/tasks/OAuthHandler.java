/*
 * Callbacks through which the token tasks report a response body or an error message.
 */
package com.torvatec.sma.token.tasks;

public interface OAuthHandler {

	void onSuccess(String iResponseData);
	void onFailed(String iError);
	void onNoConnection();
}
