/*
 * Checked exception thrown by KeyTools' PBKDF2 derivation when the bit size isn't a multiple of 8
 * or the salt is under 8 bytes; DataVault's constructor rethrows it as EncryptionFailedException.
 */
package com.sysalio.datavault;

public class SecurityConfigException extends Exception {

    private static final long serialVersionUID = -6450159911947777277L;

    public SecurityConfigException() {
        super();
    }

    public SecurityConfigException(String detailMessage) {
        super(detailMessage);
    }

    public SecurityConfigException(Throwable throwable) {
        super(throwable);
    }

    public SecurityConfigException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
