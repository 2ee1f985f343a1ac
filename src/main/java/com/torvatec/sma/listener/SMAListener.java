package com.torvatec.sma.listener;

import java.io.Serializable;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * This interface is responsible for getting the request and http responder from the service.
 */
public interface SMAListener extends Serializable {

	/**
	 * Method gives the http get responder
	 * 
	 * @param request
	 *            HttpGet(request)
	 */
	public void requestHttpGetResponder(HttpGet request);

	/**
	 * Method gives the http post responder
	 * 
	 * @param request
	 *            HttpPost(request)
	 */
	public void requestHttpPostResponder(HttpPost request);
}
