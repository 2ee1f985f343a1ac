package com.torvatec.chargenow.datalayer.aes;

/**
 * A exception thrown when HMAC validation fails.
 */
public class InvalidHMACException extends CryptorException {
    /**
     * This is a subtype of CryptorException. When both are caught separately, the catch for this
     * type must come first or it is never reached.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new invalid hmac exception.
     */
    public InvalidHMACException() {
        super();
    }

    /**
     * Instantiates a new invalid hmac exception.
     * 
     * @param message
     *            the message
     */
    public InvalidHMACException(final String message) {
        super(message);
    }

    /**
     * Instantiates a new invalid hmac exception.
     * 
     * @param cause
     *            the cause
     */
    public InvalidHMACException(final Throwable cause) {
        super(cause);
    }

    /**
     * Instantiates a new invalid hmac exception.
     * 
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
    public InvalidHMACException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
