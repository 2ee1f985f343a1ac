package com.torvatec.chargenow.datalayer.aes;

/**
 * A exception thrown by Cryptor implementations.
 */
public class CryptorException extends Exception {
    /**
     * Kept at 1 so serialized instances stay compatible. InvalidHMACException extends this class,
     * so a catch of CryptorException also receives HMAC failures.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new cryptor exception.
     */
    public CryptorException() {
    }

    /**
     * Instantiates a new cryptor exception.
     * 
     * @param message
     *            the message
     */
    public CryptorException(final String message) {
        super(message);
    }

    /**
     * Instantiates a new cryptor exception.
     * 
     * @param cause
     *            the cause
     */
    public CryptorException(final Throwable cause) {
        super(cause);
    }

    /**
     * Instantiates a new cryptor exception.
     * 
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
    public CryptorException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
