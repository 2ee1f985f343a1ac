/*
 * Exchanges a refresh token for new tokens in a background POST and reports the outcome to an
 * OAuthHandler on the UI thread. It builds the URL from the base and an optional endpoint, sets
 * Basic authorization, and adds optional headers and form fields through AsyncTokenHelper. It then
 * reads the body, and onPostExecute picks onSuccess or onFailed depending on whether an
 * IOException was captured. mData and mFailure carry the result from the background phase to the
 * UI phase.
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
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class AsyncTokenRefresh extends AsyncTask <Void, Void, String> {

	private Map <String, String> httpHeaders;
	private Map <String, String> formParameters;
	
	private final OAuthHandler mHandler;
	private static final String TAG = "AsyncTokenRefresh";

	/**
	 * mData holds the response body that onPostExecute delivers.
	 */
	private String mRefreshToken, mData;
	private String mUrl = "";
	private String mAuthorization;
	private String oauthEndpoint;
	private IOException mFailure;

	public AsyncTokenRefresh(String url , String iRefreshToken, String authorization, 
			OAuthHandler iHandler) {
		
		mHandler = iHandler;
		mAuthorization = authorization;
		mUrl = url;
		
		mRefreshToken = iRefreshToken;
	}

	public AsyncTokenRefresh(String url, String iRefreshToken, String authorization, 
			Map <String,String> httpHeaders, Map <String,String> formParameters, OAuthHandler iHandler) {
		
		this(url, iRefreshToken, authorization, iHandler);
		mRefreshToken = iRefreshToken;
		this.httpHeaders = httpHeaders;
		this.formParameters = formParameters;
	}
	

	/**
	 * Delegates down the constructor chain, so the first constructor always sets the handler,
	 * authorization, URL and token.
	 */
	public AsyncTokenRefresh(String url, String iRefreshToken, String authorization, String oauthEndpoint,
			Map <String,String> httpHeaders, Map <String,String> formParameters, OAuthHandler iHandler) {
		
		this(url, iRefreshToken, authorization, httpHeaders, formParameters, iHandler);
		mRefreshToken = iRefreshToken;
		this.oauthEndpoint = oauthEndpoint;
	}
	
	@Override
	protected String doInBackground(Void... results) {

		// Placeholder only. It is overwritten at the end of this method on both the success and
		// the IOException paths.
		mData = "fail";
		StringBuilder sb = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		
		try {
			HttpPost post;
			if (oauthEndpoint != null) {
				post = new HttpPost(mUrl + oauthEndpoint);
				
			} else {
				post = new HttpPost(mUrl +  GeneralUtils.URL_OAUTH_TOKEN_REQUEST);
			}					
			
			// No Accept header is set here. A caller can add one through httpHeaders.
			post.setHeader(RequestUtils.HEADER_AUTHORIZATION, "Basic " + mAuthorization);
			post.setHeader(RequestUtils.HEADER_CONTENT_TYPE, "application/x-www-form-urlencoded");					
			
			
			AsyncTokenHelper tokenHelper = new AsyncTokenHelper();
			
			if (httpHeaders != null) {
				tokenHelper.setCustomHeaders(post, httpHeaders);
			}
			
			List<NameValuePair> postparameters = new ArrayList<NameValuePair>();
			// The form body is grant_type=refresh_token plus refresh_token with the stored token,
			// followed by any caller fields.
			postparameters.add(new BasicNameValuePair(RequestUtils.HEADER_GRANT_TYPE, 
					RequestUtils.POST_REFRESH_TOKEN));
			postparameters.add(new BasicNameValuePair(RequestUtils.POST_REFRESH_TOKEN, mRefreshToken));
			
			if (formParameters != null) {
				tokenHelper.setCustomFormParameters(postparameters, formParameters);
			}
			
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postparameters);
			
			post.setEntity(entity);			
		
			HttpResponse httpResponse = client.execute(post);
			
			// The status is only logged. A non-2xx response whose body reads without an
			// IOException still reaches onSuccess.
			Log.e("Response Code", String.valueOf(httpResponse.getStatusLine().getStatusCode()));
			
			BufferedReader rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8" ));
			
			for ( String line = rd.readLine(); line != null; line = rd.readLine() ) {
				sb.append(line);
			}
			
			rd.close(); 

		} catch (IOException e) {
			// Reported once, on the UI thread, by onPostExecute.
			SMALogger.verbose(TAG, e.getMessage());
			mFailure = e;
		}
		client.getConnectionManager().shutdown();
		
		// Also set after a failure, when it holds the partially read or empty body.
		mData = sb.toString();
		return sb.toString();
	}

	@Override
	protected void onPostExecute(String result) {

		// Delivers mData, which equals result.
		if (mFailure != null) {
			mHandler.onFailed(mFailure.getMessage());
		} else {
			mHandler.onSuccess(mData);
		}
	}
}
