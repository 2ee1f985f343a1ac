package com.torvatec.sma.data.objects;

/**
 * An OAuth token as kept in the data vault.
 */
public class Token {
	private String accessToken;
	private String refreshToken;
	/** The expires_in value given with the token. */
	private long expiration;
	private String type;
	/** The address the token was obtained from. */
	private String url;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public long getExpiration() {
		return expiration;
	}

	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
