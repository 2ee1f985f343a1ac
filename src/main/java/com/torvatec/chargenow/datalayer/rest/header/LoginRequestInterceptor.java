package com.torvatec.chargenow.datalayer.rest.header;

/**
 * The login request carries the same headers as the other API requests.
 */
public class LoginRequestInterceptor extends SessionRequestInterceptor {
}
