/*
 * Runs an OAuth password-grant token request off the UI thread and hands the raw response body to
 * an OAuthHandler. A caller builds the task with a base URL, the user's credentials, an already
 * encoded Basic authorization value, and optional extra headers and form fields, then executes it.
 * doInBackground posts the form and reads the body. onPostExecute then reports success with that
 * body, or failure with the captured IOException message. The failure field is what carries the
 * outcome from the background phase to the UI phase.
 */
package com.torvatec.sma.token.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.torvatec.sma.utils.GeneralUtils;
import com.torvatec.sma.utils.RequestUtils;
import com.torvatec.sma.utils.SMALogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class AsyncTokenDownloader extends AsyncTask <Void, Void, String> {
	
	/**
	 * Extra headers, applied after the defaults. The map is emptied while it is applied, so a
	 * caller's map cannot feed a second task.
	 */
	private Map <String, String> httpHeaders;
	private Map <String, String> formParameters;

	private final OAuthHandler handler;
	private final String vin = "";
	private String userEmail = "";
	private String url = "";
	private String userPassword = "";
	private String authorization = "";
	/**
	 * Path appended to url. When it is null the shared token path is used, so url must carry its
	 * own trailing separator.
	 */
	private String oauthEndpoint = null;
	/**
	 * Set only in doInBackground and read in onPostExecute. Null means the request and the body
	 * read completed.
	 */
	private IOException failure;
	
	private static final String TAG = "AsyncTokenDownloader";
	
	public AsyncTokenDownloader(String url, String userEmail, String password, 
			String authorization, OAuthHandler handler) {
		
		this.url = url;
		this.userEmail = userEmail;
		this.userPassword = password;
		this.authorization = authorization;
		
		this.handler = handler;
	}
	
	public AsyncTokenDownloader(String url, String userEmail, String password, 
			String authorization, Map <String,String> httpHeaders,
			Map <String,String> formParameters,	OAuthHandler handler) {
		
		this(url, userEmail, password, authorization, handler);
		this.httpHeaders = httpHeaders;
		this.formParameters = formParameters;
	}

	public AsyncTokenDownloader(String url, String userEmail, String password, 
			String authorization, String oauthEndpoint, Map <String,String> httpHeaders,
			Map <String,String> formParameters,	OAuthHandler handler) {
		
		this(url, userEmail, password, authorization, httpHeaders, formParameters, handler); 
		this.oauthEndpoint = oauthEndpoint;
	}
	
	@Override
	protected String doInBackground(Void... results) {
		StringBuilder sb = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost post;
			
			// With a base ending in a slash and no endpoint, the request goes to that base plus
			// webapi/oauth/token.
			if (oauthEndpoint != null) {
				post = new HttpPost(url + oauthEndpoint);
			} else {
				post = new HttpPost(url + GeneralUtils.URL_OAUTH_TOKEN_REQUEST);
			}					
			
			List<NameValuePair> postparameters = new ArrayList<NameValuePair>();

			post.setHeader(RequestUtils.HEADER_AUTHORIZATION, "Basic " + authorization);
			post.setHeader(RequestUtils.HEADER_CONTENT_TYPE, "application/x-www-form-urlencoded");					
			post.setHeader(RequestUtils.HEADER_ACCEPT, "application/json");
			
			// Runs after the three default headers, so setHeader replaces a default with the same
			// name, for example a custom Accept value.
			if (httpHeaders != null) {
			    Iterator<Map.Entry<String, String>> it = httpHeaders.entrySet().iterator();
			    while (it.hasNext()) {
			        Map.Entry<String, String> pairs = it.next();
			    	post.setHeader(pairs.getKey(), pairs.getValue());
			        it.remove();
			    }
			}
			
			// The form is sent as grant_type=password with username, password, scope and vin.
			// Caller fields are appended after these, so a duplicate name is sent twice rather
			// than replacing the default.
			postparameters.add(new BasicNameValuePair(RequestUtils.HEADER_GRANT_TYPE, RequestUtils.POST_PASSWORD));
			postparameters.add(new BasicNameValuePair(RequestUtils.POST_USERNAME, userEmail));
			postparameters.add(new BasicNameValuePair(RequestUtils.POST_PASSWORD, userPassword));
			postparameters.add(new BasicNameValuePair(RequestUtils.POST_SCOPE, RequestUtils.DEFAULT_SCOPE));
			postparameters.add(new BasicNameValuePair(RequestUtils.POST_VIN, vin));

			if (formParameters != null) {
			    Iterator<Map.Entry<String, String>> it = formParameters.entrySet().iterator();
			    while (it.hasNext()) {
			        Map.Entry<String, String> pairs = it.next();
			    	postparameters.add(new BasicNameValuePair(pairs.getKey(), pairs.getValue()));
			        it.remove();
			    }
			}

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postparameters);
			
			post.setEntity(entity);			
		
			HttpResponse httpResponse = client.execute(post);
			
			Log.e("Response Status Code", String.valueOf(httpResponse.getStatusLine().getStatusCode()));
			
			BufferedReader rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8" ));
			
			// Lines are joined without separators, so a multi-line body arrives as one string. The
			// body is read whatever the status code, which is only logged.
			for ( String line = rd.readLine(); line != null; line = rd.readLine() ) {
				sb.append(line);
			}
			
			rd.close();
					} catch (IOException e) {
			// Reported once, on the UI thread, by onPostExecute.
			SMALogger.verbose(TAG, e.getMessage());
			failure = e;
		}
		// Reached on both the success and the IOException paths, and releases the client's
		// connections.
		client.getConnectionManager().shutdown();
		
		return sb.toString();
		}

	@Override
	protected void onPostExecute(String result) {

		// Runs on the UI thread. After a failure, whatever partial body is in result is discarded.
		if (failure != null) {
			handler.onFailed(failure.getMessage());
		} else {
			handler.onSuccess(result);
		}
	}
}
