/*
 * Holds the HTTP header names and the OAuth form field names and values used by the token tasks.
 */
package com.torvatec.sma.utils;

public final class RequestUtils {

	private RequestUtils() {}
	
	public static final String HEADER_AUTHORIZATION = "Authorization";	
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	/**
	 * Used by both token tasks as a form field name, not as a header.
	 */
	public static final String HEADER_GRANT_TYPE = "grant_type";
	public static final String HEADER_ACCEPT = "Accept";

	public static final String POST_USERNAME = "username";
	/**
	 * Also serves as the grant_type value in the password-grant request.
	 */
	public static final String POST_PASSWORD = "password";
	public static final String POST_VIN = "vin";
	public static final String POST_REFRESH_TOKEN = "refresh_token";	
	public static final String POST_SCOPE = "scope";
	
	public static final String POST_TOKEN = "token";
	
	/**
	 * Space-separated list of two scopes sent with the password grant.
	 */
	public static final String DEFAULT_SCOPE = "remote_services vehicle_data";
	
}
