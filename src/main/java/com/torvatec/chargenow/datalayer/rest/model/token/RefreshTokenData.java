package com.torvatec.chargenow.datalayer.rest.model.token;

import com.torvatec.chargenow.datalayer.rest.response.LoginResponse;

/**
 * The refresh is sent to the login address, so its answer has the login's form.
 */
public class RefreshTokenData extends LoginResponse {
}
