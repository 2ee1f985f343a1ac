package com.torvatec.sma.token.tasks;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Adds the caller's own headers and form fields to a token request.
 */
public class AsyncTokenHelper {

	/**
	 * Each header replaces one of the same name already set.
	 */
	public void setCustomHeaders(HttpPost post, Map<String, String> httpHeaders) {
		for (Map.Entry<String, String> header : httpHeaders.entrySet()) {
			post.setHeader(header.getKey(), header.getValue());
		}
	}

	/**
	 * The fields are appended after the ones already in the list.
	 */
	public void setCustomFormParameters(List<NameValuePair> postParameters, Map<String, String> formParameters) {
		for (Map.Entry<String, String> field : formParameters.entrySet()) {
			postParameters.add(new BasicNameValuePair(field.getKey(), field.getValue()));
		}
	}
}
