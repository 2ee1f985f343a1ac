/*
 * Holds shared constants: service base URLs, OAuth endpoint paths, context and brand codes, and
 * authentication-mode names.
 */
package com.torvatec.sma.utils;

public final class GeneralUtils {

	private GeneralUtils() {}

	public static final String URL_SYSALIO_PSWD_RESET = "https://register-services.example/register/webservices/resetPassword";
	public static final String SGATE_INT_PASSWORD_RESET_URL="https://reset-int.example/wizard/uss/dispatch.jsp?";
	
	public static final String SGATE_PROD_PASSWORD_RESET_URL="https://reset-int.example/wizard/uss/dispatch.jsp?";
	
	
	public static final String URL_OAUTH_BASE_INT = "https://int-api.example/";
	public static final String URL_OAUTH_BASE_PROD = "https://api.example/";
	public static final String URL_BASIC_AUTH = "https://auth-server.example";
	
	/**
	 * Relative paths that the token tasks append directly to a base URL. The base must therefore
	 * end with a slash, as both OAuth base constants do. Request and refresh share the same path.
	 */
	public static final String URL_OAUTH_TOKEN_REQUEST = "webapi/oauth/token";
	public static final String URL_OAUTH_TOKEN_REFRESH = "webapi/oauth/token";
	
	public  static final String URL_OAUTH_TOKEN_REVOKE ="webapi/oauth/revoke";
	public  static final String URL_OAUTH_TOKEN_VALIDATE ="webapi/oauth/tokeninfo";
	
	/**
	 * Context codes sent as short string values.
	 */
	public static final String SMA_CONTEXT_HOME = "HN";
	public static final String SMA_CONTEXT_BUSINESS = "BN";
	
	public static final String SMA_CONTEXT_SGATE = "SGate";
	
	public static final String SMA_BRAND_BMW = "BMW";
	public static final String SMA_BRAND_MINI = "MINI";
	public static final String SMA_BRAND_MOTORRAD = "MOTORRAD";
	public static final String SMA_BRAND_BMWI = "BMWI";
	public static final String SMA_BRAND_MY_BMW = "MYBMW";
	public static final String SMA_BRAND_ROLLS_ROYCE = "ROLLSROYCE";
	public static final String SMA_BRAND_BMW_GROUP = "SYSALIO";

	/**
	 * Identifiers for the two authentication modes.
	 */
	public static final String OAUTH = "oAuth";
	public static final String BASIC_AUTH = "basicAuth";
	
}
