/*
 * Wraps one jncryptor cryptor so the app sees only this package's types. Every method passes its
 * arguments straight to that wrapped instance and runs any library CryptorException through
 * convert before rethrowing it. The password, key-pair and explicit salt-and-IV encryption
 * overloads all produce the same version-3 format, which the two decryptData overloads read back.
 * The PBKDF iteration getter and setter act on that same instance.
 */
package com.torvatec.chargenow.datalayer.aes;

import javax.crypto.SecretKey;

/**
 * AES-256 in the JNCryptor data format (version 3), handed on to the jncryptor library. Its
 * exceptions become this package's CryptorException and InvalidHMACException.
 */
public class AES256JNCryptor implements JNCryptor {

    /**
     * This single library instance backs every method, so a count set through setPBKDFIterations
     * stays on it and applies to all later calls on this object.
     */
    private final org.cryptonode.jncryptor.JNCryptor mCryptor = new org.cryptonode.jncryptor.AES256JNCryptor();

    @Override
    public byte[] encryptData(final byte[] plaintext, final char[] password) throws CryptorException {
        try {
            return mCryptor.encryptData(plaintext, password);
        } catch (org.cryptonode.jncryptor.CryptorException e) {
            throw convert(e);
        }
    }

    @Override
    public byte[] encryptData(final byte[] plaintext, final SecretKey encryptionKey, final SecretKey hmacKey) throws CryptorException {
        try {
            return mCryptor.encryptData(plaintext, encryptionKey, hmacKey);
        } catch (org.cryptonode.jncryptor.CryptorException e) {
            throw convert(e);
        }
    }

    @Override
    public byte[] encryptData(final byte[] plaintext, final PasswordKey encryptionKey, final PasswordKey hmacKey) throws CryptorException {
        try {
            // The library accepts only its own key type, so the wrapper is unwrapped with getKey
            // before the call.
            return mCryptor.encryptData(plaintext, encryptionKey.getKey(), hmacKey.getKey());
        } catch (org.cryptonode.jncryptor.CryptorException e) {
            throw convert(e);
        }
    }

    @Override
    public byte[] encryptData(final byte[] plaintext, final char[] password, final byte[] encryptionSalt, final byte[] hmacSalt, final byte[] iv) throws CryptorException {
        try {
            // The caller supplies both salts and the IV, so the same password, salts, IV and
            // plaintext always give the same ciphertext.
            return mCryptor.encryptData(plaintext, password, encryptionSalt, hmacSalt, iv);
        } catch (org.cryptonode.jncryptor.CryptorException e) {
            throw convert(e);
        }
    }

    @Override
    public byte[] decryptData(final byte[] ciphertext, final char[] password) throws CryptorException, InvalidHMACException {
        try {
            // An HMAC mismatch comes back from the library as its InvalidHMACException, which
            // convert turns into this package's InvalidHMACException.
            return mCryptor.decryptData(ciphertext, password);
        } catch (org.cryptonode.jncryptor.CryptorException e) {
            throw convert(e);
        }
    }

    @Override
    public byte[] decryptData(final byte[] ciphertext, final SecretKey encryptionKey, final SecretKey hmacKey) throws CryptorException, InvalidHMACException {
        try {
            return mCryptor.decryptData(ciphertext, encryptionKey, hmacKey);
        } catch (org.cryptonode.jncryptor.CryptorException e) {
            throw convert(e);
        }
    }

    @Override
    public SecretKey keyForPassword(final char[] password, final byte[] salt) throws CryptorException {
        try {
            return mCryptor.keyForPassword(password, salt);
        } catch (org.cryptonode.jncryptor.CryptorException e) {
            throw convert(e);
        }
    }

    @Override
    public PasswordKey getPasswordKey(final char[] pass) throws CryptorException {
        try {
            // The library key is wrapped so callers hold only this package's PasswordKey, which
            // they can then pass to the PasswordKey overload of encryptData.
            return new PasswordKey(mCryptor.getPasswordKey(pass));
        } catch (org.cryptonode.jncryptor.CryptorException e) {
            throw convert(e);
        }
    }

    @Override
    public int getPBKDFIterations() {
        return mCryptor.getPBKDFIterations();
    }

    @Override
    public void setPBKDFIterations(final int pbkdfIterations) {
        mCryptor.setPBKDFIterations(pbkdfIterations);
    }

    @Override
    public int getVersionNumber() {
        return mCryptor.getVersionNumber();
    }

    /**
     * The subtype is tested first because an HMAC failure is also a CryptorException, so a general
     * branch placed first would hide it from callers that catch InvalidHMACException; both
     * branches keep the message and the original as the cause.
     */
    private static CryptorException convert(org.cryptonode.jncryptor.CryptorException e) {
        if (e instanceof org.cryptonode.jncryptor.InvalidHMACException) {
            return new InvalidHMACException(e.getMessage(), e);
        }
        return new CryptorException(e.getMessage(), e);
    }
}
