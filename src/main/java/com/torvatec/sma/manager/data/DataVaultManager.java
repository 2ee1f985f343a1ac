/*
 * Keeps one shared encrypted store per process for login credentials, token values and token setup
 * data, each under a fixed string key. On the first getInstance call the constructor runs
 * setupDataVault, which loads a Base64 key and salt from private shared preferences or generates
 * and saves new ones. It then derives a 256-bit key with PBKDF2 and SHA-512 over 1000 iterations
 * and opens the DataVault table. Store methods turn strings into UTF-8 bytes, with US-ASCII as a
 * fallback, and write each one under its key. Getters read the entries back and rebuild a
 * Credential, Token or TokenData, returning null when required entries are absent. Credentials and
 * tokens share the DATAVAULT_URL entry, so whichever was stored last sets the URL that both read.
 */
package com.torvatec.sma.manager.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.torvatec.sma.data.objects.Credential;
import com.torvatec.sma.data.objects.Token;
import com.torvatec.sma.token.objects.TokenData;
import com.torvatec.sma.utils.SMALogger;
import com.sysalio.datavault.DataVault;
import com.sysalio.datavault.EncryptionFailedException;
import com.sysalio.datavault.KeyTools;
import com.sysalio.datavault.SecurityConfigException;

import java.io.UnsupportedEncodingException;

import javax.crypto.SecretKey;

/**
 * This class is responsible for storing and getting the data from DataVault.
 *  Singleton.
 */
public final class DataVaultManager {

	/**
	 * The same count drives the PBKDF2 derivation and is also passed to the DataVault constructor.
	 */
	private static final int HASH_ITERATIONS = 1000;
	private static final String UTF = "UTF-8";
	/**
	 * Charset name used only after a UTF-8 conversion throws UnsupportedEncodingException.
	 */
	private static final String ASCII="US-ASCII";
	/**
	 * Store and table names passed to the DataVault constructor; every entry below lives in this
	 * one table, which cleanTable empties as a whole.
	 */
	private static final String DATAVAULT_TABLE_STORE = "Table_Store";
	private static final String DATAVAULT_TABLE_NAME = "Table_Name";

	/**
	 * Entry keys; the public ones can be referenced by other classes, and each read uses the same
	 * constant as its write.
	 */
	public static final String DATAVAULT_USER_PASS = "Table_User_pass";
	private static final String DATAVAULT_USER_NAME = "Table_UserName";

	public static final String DATAVAULT_ACCESS_TOKEN = "access_token";
	/**
	 * The trailing space is part of the key; changing it would leave refresh tokens already saved
	 * under the old key unreadable.
	 */
	public static final String DATAVAULT_REFRESH_TOKEN = "refresh token ";
	/**
	 * Written by both storeLoginCredentials and storeToken, so the later call overwrites the
	 * earlier URL.
	 */
	public static final String DATAVAULT_URL = "Table_url";
	private static final String DATAVAULT_EXPIRATION = "expiration";
	private static final String DATAVAULT_TOKEN_TYPE= "type";
	private static final String DATAVAULT_REVOKE_URL = "revoke_url";
	private static final String DATAVAULT_AUTH_URL= "auth_url";
	private static final String DATAVAULT_CLIENT_ID = "client_id";
	private static final String DATAVAULT_CLIENT_SECRET="client_secret";
	private static final String DATAVAULT_VIN = "vin";
	
	/**
	 * Static, so the value is held at class level; the instance setter forwards to the static
	 * setter below.
	 */
	private static int numOfAttempts=0;

	public int getNumOfAttempts() {
		return numOfAttempts;
	}
	private static void setAttempts(int numOfAttempts) {
		DataVaultManager.numOfAttempts = numOfAttempts;
	}
	public void setNumOfAttempts(int numOfAttempts) {
		setAttempts(numOfAttempts);
	}


	/**
	 * This id names both the SharedPreferences file and the entry holding the Base64 key; the salt
	 * sits in the same file under its own id.
	 */
	private static final String SHARED_PREFERENCE_SECRET_KEY_ID = "Secret_Key_Id";
	private static final String SHARED_PREFERENCE_PBK_SALT_ID = "Pbk_Salt_Id";
	private static final String TAG = "DataVaultManager";
	/**
	 * Held for the life of the singleton and passed to every DataVault call.
	 */
	private final Context context;
	private static DataVaultManager instance = null;
	/**
	 * Stays null when setupDataVault fails; the getters check for this and return null.
	 */
	private DataVault dataVault;
	/**
	 * Volatile so the unlocked read in getInstance sees the write made inside the lock.
	 */
	private static volatile boolean isInitialized = false;
	


	private DataVaultManager(final Context context) {
		this.context = context;
		dataVault = this.setupDataVault();
	}

	/**
	 * Returns an instance of {@link DataVaultManager}.
	 * 
	 * @param context
	 *            the pre-initialized context
	 * 
	 * @return instance of {@link DataVaultManager}
	 */
	public static DataVaultManager getInstance(final Context context) {
		// Double-checked locking: the outer check skips the lock once set up, and the inner check
		// stops two racing threads from both constructing. The context passed on later calls is
		// ignored.
		if (!isInitialized) {
			synchronized (DataVaultManager.class) {
				if (!isInitialized) {
					instance = new DataVaultManager(context);
					// Set after instance is assigned; the volatile write makes that assignment
					// visible to any thread that reads true.
					isInitialized = true;
				}
			}
		}

		return instance;
	}
	

	/**
	 * Setup the {@link DataVault}.
	 * 
	 * @return DataVault, or null if it could not be created
	 */
	public DataVault setupDataVault() {
		// Create the keys.
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE_SECRET_KEY_ID, Context.MODE_PRIVATE);
		byte[] aesKey;
		byte[] pbkdf2Salt;
		// An empty default marks a missing entry.
		String secretKey = prefs.getString(SHARED_PREFERENCE_SECRET_KEY_ID, "");
		String pbkSalt = prefs.getString(SHARED_PREFERENCE_PBK_SALT_ID, "");

		// Reuses the stored pair only when both are present; if either is missing, both are
		// generated again and overwritten, giving a different derived key.
		if (!"".equals(secretKey) && !"".equals(pbkSalt)) {
			aesKey = Base64.decode(secretKey, Base64.DEFAULT);
			pbkdf2Salt = Base64.decode(pbkSalt, Base64.DEFAULT);
		} else {
			SecretKey skey;
			SecretKey sKeySalt;
			try {
				// Two independent 256-bit secrets: the first serves as the PBKDF2 password input,
				// the second as its salt.
				skey = KeyTools.generateSecureKey256();
				sKeySalt = KeyTools.generateSecureKey256();
			} catch (EncryptionFailedException e) {
				SMALogger.warn("Encryption problem",
						"Could not generate a secure key because of: "
								+ e.getMessage());
				return null;
			}
			aesKey = skey.getEncoded();
			pbkdf2Salt = sKeySalt.getEncoded();
			// Base64 turns the raw bytes into strings that SharedPreferences can hold.
			secretKey = Base64.encodeToString(aesKey, Base64.DEFAULT);
			pbkSalt = Base64.encodeToString(pbkdf2Salt, Base64.DEFAULT);
			SharedPreferences.Editor spEdit = prefs.edit();
			spEdit.putString(SHARED_PREFERENCE_SECRET_KEY_ID, secretKey);
			spEdit.putString(SHARED_PREFERENCE_PBK_SALT_ID, pbkSalt);
			// commit writes synchronously, so the same inputs are available on the next start and
			// derive the same key.
			spEdit.commit();
		}

		byte[] key = null;

		try {
			// Derives a 256-bit key from the stored secret and salt with 1000 iterations; the same
			// stored inputs give the same key on every launch.
			key = KeyTools.deriveKeyFromPasswordUsingPBKDF2AndSHA512(256,
					aesKey, pbkdf2Salt, HASH_ITERATIONS);
		} catch (SecurityConfigException e) {
			SMALogger.warn("Security problem",
					"Could not generate a secure key because of: "
							+ e.getMessage());
			return null;
		} catch (EncryptionFailedException e) {
			SMALogger.warn("Encryption problem",
					"Could not generate a secure key because of: "
							+ e.getMessage());
			return null;
		}

		if (key == null) {
			SMALogger.warn("AES key error","No AES key!");
			return null;
		} else {
			try {
				// Assigns the field here as well; the constructor assigns the returned value
				// again.
				dataVault = new DataVault(context, key, HASH_ITERATIONS,
						DATAVAULT_TABLE_STORE, DATAVAULT_TABLE_NAME);
			} catch (EncryptionFailedException e) {
				SMALogger.warn("Encryption problem",
						"Could not create DataVault because of: "
								+ e.getMessage());
				return null;
			}
		}

		return dataVault;
	}

	/**
	 * Returns null if setup failed.
	 */
	public DataVault getDataVault() {
		return dataVault;
	}

	/**
	 * Store the {@link Credential} into {@link DataVault}
	 * 
	 * @param credential
	 *            the {@link Credential}
	 * 
	 * @return {@link DataVault} pre-initialized dataVault
	 */
	public DataVault storeLoginCredentials(Credential credential) {
		// A null credential empties the whole table, removing stored tokens and token data too,
		// not only the login entries.
		if (credential != null) {
			String user = credential.getUsername();
			String pass = credential.getPassword();
			String url=credential.getUrl();

			try {
				// Each entry is a separate write, so if a later write fails, earlier ones remain
				// stored.
				dataVault.storeData(context, DATAVAULT_USER_NAME, user.getBytes(UTF));
				dataVault.storeData(context, DATAVAULT_USER_PASS, pass.getBytes(UTF));
				dataVault.storeData(context, DATAVAULT_URL , url.getBytes(UTF));
			} catch (UnsupportedEncodingException e) {
				SMALogger.warn("Encoding problem",
						"Could not encode UTF-8: " + e.getMessage());
				try {
					dataVault.storeData(context, DATAVAULT_USER_NAME,
							user.getBytes(ASCII));
					dataVault.storeData(context, DATAVAULT_USER_PASS,
							pass.getBytes(ASCII));
				} catch (UnsupportedEncodingException e1) {
					SMALogger.warn("Encoding problem",
							"Could not encode ASCII. Seriously. " + e1.getMessage());
				} catch (EncryptionFailedException e1) {
					SMALogger.warn("Encryption problem", "Reason: " + e1.getMessage());
				}
			} catch (EncryptionFailedException e) {
				SMALogger.warn("Encryption problem", "Reason: " + e.getMessage());
			}
		} else {
			dataVault.cleanTable();
		}
		// Returns the vault field whether or not the writes succeeded, so callers cannot detect a
		// failure from the result.
		return dataVault;
	}
	
	
	/**
	 * Writes the five TokenData fields under their own keys; a null argument does nothing, unlike
	 * storeLoginCredentials, which clears the table on null.
	 */
	public void storeTokenData(final TokenData tokenData){
		if (tokenData != null) {
			String authUrl = tokenData.getAuthUrl();
			String clientId = tokenData.getClientId();
			String clientSecret = tokenData.getClientSecret();
			String vin = tokenData.getVin();
			String revokeUrl= tokenData.getRevokeUrl();

			try {
				dataVault.storeData(context, DATAVAULT_AUTH_URL, authUrl.getBytes(UTF));
				dataVault.storeData(context, DATAVAULT_REVOKE_URL, revokeUrl.getBytes(UTF));
				dataVault.storeData(context, DATAVAULT_CLIENT_ID, clientId.getBytes(UTF));
				dataVault.storeData(context, DATAVAULT_CLIENT_SECRET, clientSecret.getBytes(UTF));
				dataVault.storeData(context, DATAVAULT_VIN, vin.getBytes(UTF));
			} catch (UnsupportedEncodingException e) {				
					try {
						dataVault.storeData(context, DATAVAULT_AUTH_URL, authUrl.getBytes(ASCII));
						dataVault.storeData(context, DATAVAULT_REVOKE_URL, revokeUrl.getBytes(ASCII));
						dataVault.storeData(context, DATAVAULT_CLIENT_ID, clientId.getBytes(ASCII));
						dataVault.storeData(context, DATAVAULT_CLIENT_SECRET, clientSecret.getBytes(ASCII));
						dataVault.storeData(context, DATAVAULT_VIN, vin.getBytes(ASCII));
					} catch (UnsupportedEncodingException e1) {
						 SMALogger.warn("DataVaultManager", e1.getMessage());
					} catch (EncryptionFailedException e1) {
						SMALogger.warn("DataVaultManager", e1.getMessage());
					}
				
			} catch (EncryptionFailedException e) {
				SMALogger.warn("DataVaultManager", e.getMessage());
			}
		} 
		
	}


	
	/**
	 * Get the stored token data from {@link DataVault}
	 * 
	 * @return tokenData
	 * 
	 */

	public TokenData getStoredTokenData(){
		String authUrl = null;
		String clientId = null;
		String clientSecret = null;
		String vin = null;
		String revokeUrl=null;
		
		byte[] authUrlByte = null;
		byte[] clientIdByte = null;
		byte[] clientSecretByte = null;
		byte[] vinByte = null;
		byte[] revokeUrlByte=null;
		
		// Decryption failures are logged here rather than thrown, unlike getCredentialsIfStored
		// and getTokenIfStored.
		if (dataVault != null) {
			try {
				authUrlByte = dataVault.retrieveData(context, DATAVAULT_AUTH_URL);
				revokeUrlByte = dataVault.retrieveData(context, DATAVAULT_REVOKE_URL);
				clientIdByte = dataVault.retrieveData(context, DATAVAULT_CLIENT_ID);
				clientSecretByte = dataVault.retrieveData(context, DATAVAULT_CLIENT_SECRET);
				vinByte = dataVault.retrieveData(context, DATAVAULT_VIN);
			} catch (EncryptionFailedException e) {
				SMALogger.warn("DataVaultManager", e.getMessage());
			}
		}
		// Returns null unless auth URL, client id, client secret and revoke URL were all read. A
		// decryption failure above leaves them null and so also yields null. A missing VIN stays null.
		if (authUrlByte != null && clientIdByte != null
				&& clientSecretByte != null && revokeUrlByte !=null) {
				
			try {
				authUrl = new String(authUrlByte, UTF);
				revokeUrl=new String(revokeUrlByte, UTF);
				clientId = new String(clientIdByte, UTF);
				clientSecret = new String(clientSecretByte, UTF);
				vin = vinByte != null ? new String(vinByte, UTF) : null;
			} catch (UnsupportedEncodingException e) {
					// If ASCII also fails, fields decoded before the failure keep their values,
					// the rest stay null, and a TokenData is still returned.
					try {
						authUrl =new String(authUrlByte , ASCII);
						revokeUrl =new String(revokeUrlByte , ASCII);
						clientId = new String(clientIdByte, ASCII);
						clientSecret = new String(clientSecretByte , ASCII);
						vin = vinByte != null ? new String(vinByte , ASCII) : null;
					} catch (UnsupportedEncodingException e1) {
						SMALogger.verbose("DataVaultManager",e1.getMessage());
					}
			}
			// Argument order is authUrl, revokeUrl, clientId, clientSecret, vin, which differs
			// from the order of the retrieve calls.
			return new TokenData(authUrl, revokeUrl, clientId, clientSecret, vin);		
		} else {
			return null;
		}
		
	}

	/**
	 * Store the {@link Token} into {@link DataVault}
	 * 
	 * @param token
	 *            the {@link Token}
	 * 
	 */
	public void storeToken(Token token) {
		// A null token is ignored and nothing is written.
		if (token != null) {
			String accessToken = token.getAccessToken();
			String refreshToken = token.getRefreshToken();
			String url = token.getUrl();
			// Stores the long as decimal text, for example 3600 becomes "3600", which
			// getTokenIfStored parses back with Long.parseLong.
			String expiration= ""+token.getExpiration()+"";
			String type=token.getType();
			

			try {
				dataVault.storeData(context, DATAVAULT_ACCESS_TOKEN,accessToken.getBytes(UTF));
				dataVault.storeData(context, DATAVAULT_REFRESH_TOKEN, refreshToken.getBytes(UTF));
				// Overwrites the URL entry that getCredentialsIfStored also reads.
				dataVault.storeData(context, DATAVAULT_URL, url.getBytes(UTF));
				dataVault.storeData(context, DATAVAULT_EXPIRATION, expiration.getBytes(UTF));
				dataVault.storeData(context, DATAVAULT_TOKEN_TYPE, type.getBytes(UTF));				
			} catch (UnsupportedEncodingException e) {
				SMALogger.warn("Encoding problem", "Could not encode UTF-8: " + e.getMessage());
				try {
					dataVault.storeData(context,DATAVAULT_ACCESS_TOKEN, accessToken.getBytes(ASCII) );
					dataVault.storeData(context, DATAVAULT_REFRESH_TOKEN, refreshToken.getBytes(ASCII));
					dataVault.storeData(context, DATAVAULT_URL, url.getBytes(ASCII));
					dataVault.storeData(context, DATAVAULT_EXPIRATION, expiration.getBytes(ASCII));
					dataVault.storeData(context, DATAVAULT_TOKEN_TYPE, type.getBytes(ASCII));
				} catch (UnsupportedEncodingException e1) {
					// Logs through Log.e rather than SMALogger, unlike the other store methods.
					Log.e("Encoding problem", "Could not encode ASCII. " + e1.getMessage());
				} catch (EncryptionFailedException e1) {
					Log.e("Encryption problem", "Reason: " + e1.getMessage());
				}
			} catch (EncryptionFailedException e) {
				Log.e("Encryption problem", "Reason: " + e.getMessage());
			}
		} 
	}
	
	
	/**
	 * Get the stored credentials from {@link DataVault} if the store a valid
	 * credential
	 * 
	 * @return the {@link Credential}
	 * @throws EncryptionFailedException
	 *             make sure you catch it, if unable to decrypt with the given
	 *             keys from {@link DataVault}
	 */
	public Credential getCredentialsIfStored() throws EncryptionFailedException {
		String user = null;
		String pass = null;
		String url=null;
		byte[] userByte = null;
		byte[] passByte = null;
		byte[] urlByte = null;
		// Any EncryptionFailedException from retrieveData propagates to the caller, as the throws
		// clause states.
		if (dataVault != null) {
			userByte = dataVault.retrieveData(context, DATAVAULT_USER_NAME);
			passByte = dataVault.retrieveData(context, DATAVAULT_USER_PASS);
			urlByte = dataVault.retrieveData(context, DATAVAULT_URL);
		}
		// A credential is returned only when username and password are both present and non-empty;
		// a zero-length stored value gives null.
		if (userByte != null && passByte != null) {
			if (userByte.length != 0 && passByte.length != 0) {
				try {
					user = new String(userByte, UTF);
					pass = new String(passByte, UTF);
					url = new String(urlByte, UTF);
				} catch (UnsupportedEncodingException e) {
					SMALogger.warn("Encoding exception",
							"Using default encoding because of: "
									+ e.getMessage());

					try {
						user = new String(userByte, ASCII);
						pass = new String(passByte, ASCII);
						 url = new String(urlByte, ASCII);
					} catch (UnsupportedEncodingException e1) {
						SMALogger.verbose("DataVaultManager",e1.getMessage());
					}
				}
				// Built with the no-argument constructor, then filled through setters.
				Credential cred = new Credential();
				cred.setUsername(user);
				cred.setPassword(pass);
				cred.setUrl(url);
				return cred;

			} else {
				return null;
			}

		} else {
			return null;
		}
	}

	/**
	 * Get the stored token from {@link DataVault} if the store a valid token
	 * 
	 * @return the {@link Token}
	 * @throws EncryptionFailedException
	 *             make sure you catch it, if unable to decrypt with the given
	 *             keys from {@link DataVault}
	 */
	public Token getTokenIfStored() throws EncryptionFailedException {
		String accessToken = null;
		String refreshToken = null;
		String hostUrl = null;
		String expiration =null;
		String tokenType=null;
		
		byte[] accessTokenByte = null;
		byte[] refreshTokenByte = null;
		byte[] hostUrlByte = null;
		byte[] expirationByte=null;
		byte[] tokenTypeByte=null;

		// If the vault is null, every byte array stays null and the method returns null.
		if (dataVault != null) {
			accessTokenByte = dataVault.retrieveData(context, DATAVAULT_ACCESS_TOKEN);
			refreshTokenByte = dataVault.retrieveData(context, DATAVAULT_REFRESH_TOKEN);
			hostUrlByte = dataVault.retrieveData(context, DATAVAULT_URL);
			expirationByte = dataVault.retrieveData(context, DATAVAULT_EXPIRATION);
			tokenTypeByte=dataVault.retrieveData(context, DATAVAULT_TOKEN_TYPE);
		}

		// Only the access and refresh tokens decide whether a Token is built.
		if (accessTokenByte != null && refreshTokenByte != null) {
				try {
					accessToken = new String(accessTokenByte, UTF);
					refreshToken = new String(refreshTokenByte, UTF);
					hostUrl = new String(hostUrlByte, UTF);
					expiration = new String(expirationByte, UTF);
					tokenType= new String(tokenTypeByte, UTF);
					} catch (UnsupportedEncodingException e) {
					SMALogger.warn("Encoding exception","Using default encoding because of: "+ e.getMessage());
					try {
						accessToken = new String(accessTokenByte, ASCII);
						refreshToken = new String(refreshTokenByte, ASCII);
						hostUrl = new String(hostUrlByte, ASCII);
						expiration= new String(expirationByte, ASCII);
						tokenType= new String(tokenTypeByte, ASCII);
					} catch (UnsupportedEncodingException e1) {
						SMALogger.warn("DataVaultManager",e1.getMessage());
					}
				}
				Token token= new Token();
				token.setAccessToken(accessToken);
				token.setRefreshToken(refreshToken);
				token.setUrl(hostUrl);
				// Turns the stored text back into a long, so "3600" gives 3600L; non-numeric text
				// makes parseLong throw NumberFormatException, which is not caught here.
				token.setExpiration(Long.parseLong(expiration));
				token.setType(tokenType);
				return token;
		} else {
			return null;
		}
	}

	/**
	 * This method clears the {@link DataVault}
	 *
	 */
	public void clearDataVault() {
		// Empties the whole table: credentials, tokens and token data alike.
		dataVault.cleanTable();
	}
}
