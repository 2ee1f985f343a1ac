package com.torvatec.chargenow.datalayer.aes;

import javax.crypto.SecretKey;

/**
 * The Interface JNCryptor.
 */
public interface JNCryptor {

    /**
     * Encrypts the data with keys derived from the supplied password.
     * 
     * @param plaintext
     *            The plaintext data
     * @param password
     *            the password
     * @return the encrypted data
     * @throws CryptorException
     *             the cryptor exception
     */
    public byte[] encryptData(final byte[] plaintext, final char[] password) throws CryptorException;

    /**
     * Encrypts the data with the supplied keys.
     * 
     * @param plaintext
     *            The plaintext data
     * @param encryptionKey
     *            The secret key used for encryption
     * @param hmacKey
     *            The secret key used for HMAC
     * @return the encrypted data
     * @throws CryptorException
     *             the cryptor exception
     */
    public byte[] encryptData(final byte[] plaintext, final SecretKey encryptionKey, final SecretKey hmacKey) throws CryptorException;

    /**
     * This overload takes PasswordKey values in place of SecretKeys. The first key is used for
     * encryption and the second for the HMAC, in the same order as the SecretKey overload.
     */
    public byte[] encryptData(final byte[] plaintext, final PasswordKey encryptionKey, final PasswordKey hmacKey) throws CryptorException;

    /**
     * The caller supplies both salts and the IV instead of leaving their choice to the
     * implementation. encryptionSalt and hmacSalt pair with the password for the two keys the
     * parameter names refer to.
     */
    public byte[] encryptData(final byte[] plaintext, final char[] password, final byte[] encryptionSalt, final byte[] hmacSalt, final byte[] iv) throws CryptorException;

    /**
     * Decrypts the data with the supplied password via key derivation.
     * 
     * @param ciphertext
     *            The encrypted data
     * @param password
     *            the password
     * @return the decrypted data
     * @throws CryptorException
     *             the cryptor exception
     * @throws InvalidHMACException
     *             the invalid hmac exception
     */
    public byte[] decryptData(final byte[] ciphertext, final char[] password) throws CryptorException, InvalidHMACException;

    /**
     * Decrypts the data with the supplied keys.
     * 
     * @param ciphertext
     *            The encrypted data
     * @param encryptionKey
     *            The secret key used for encryption
     * @param hmacKey
     *            The secret key used for HMAC
     * @return the decrypted data
     * @throws CryptorException
     *             the cryptor exception
     * @throws InvalidHMACException
     *             the invalid hmac exception
     */
    public byte[] decryptData(final byte[] ciphertext, final SecretKey encryptionKey, final SecretKey hmacKey) throws CryptorException, InvalidHMACException;

    /**
     * Derives a key.
     * 
     * @param password
     *            The password
     * @param salt
     *            The salt
     * @return The derived key
     * @throws CryptorException
     *             Indicates a failure deriving the key
     */
    public SecretKey keyForPassword(final char[] password, final byte[] salt) throws CryptorException;

    /**
     * Unlike keyForPassword, no salt is passed in, so the caller has no control over which salt
     * the returned PasswordKey is derived with.
     */
    public PasswordKey getPasswordKey(final char[] pass) throws CryptorException;

    /**
     * Gets the PBKDF iterations to use for deriving a key.
     * 
     * @return the current number of PBKDF iterations
     */
    public int getPBKDFIterations();

    /**
     * Sets the PBKDF iterations to use for deriving a key.
     * 
     * @param pbkdfIterations
     *            the number of PBKDF iterations
     */
    public void setPBKDFIterations(final int pbkdfIterations);

    /**
     * Gets the JNCryptor version number.
     * 
     * @return the implementation's version number
     */
    public int getVersionNumber();
}
