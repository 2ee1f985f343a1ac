package com.torvatec.sma.data.objects;

/**
 * Credential class which is configured with getters & setters
 */
public class Credential {
	/**uName*/
	private String username = "user_name";
	/**pass*/
	private String password = "password";
	 
	/**
	 * Neither constructor sets url, so it stays "url" until setUrl is called.
	 */
	private String url = "url";
	/**
	 * Default constructor with password and username as blank
	 */
	public Credential() {
		// The no-arg constructor replaces the placeholder defaults with empty strings.
		// DataVaultManager treats empty stored username or password bytes as "no credentials".
		this.username = "";
		this.password = "";
	}
	/**
	 * Constructor for credentials with password and username.
	 * @param userName username
	 * @param password  password
	 */
	public Credential(String userName, String password) {
		// Values are kept as passed, including null.
		this.username = userName;
		this.password = password;
	}
	/**
	 * Getter for username
	 * @return username
	 */
	public String getUsername() {
		return username;
	}
	/**
	 * Setter for username.
	 * @param userName username
	 */
	public void setUsername(String userName) {
		this.username = userName;
	}
	/**
	 * Getter for password
	 * @return password
	 */
	public String getPassword() {
		return password;
	}	
	/**
	 * Setter for password
	 * @param password password
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * Getter for URL
	 * @return URL
	 */
	public String getUrl(){
		return url;
	}
	/**
	 * Setter for URL
	 * @param urlValue URL
	 */
	public void setUrl(String urlValue){		
		this.url=urlValue;
	}
	
}
