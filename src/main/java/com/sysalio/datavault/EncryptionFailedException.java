/*
 * Checked exception that DataVault and KeyTools throw when making a salt, IV or key, setting up
 * the cipher, encrypting, decrypting or storing fails; callers must catch or declare it.
 */
package com.sysalio.datavault;

public class EncryptionFailedException extends Exception {
    private static final long serialVersionUID = 8948327755932311127L;

    public EncryptionFailedException() {
        super();
    }

    public EncryptionFailedException(String detailMessage) {
        super(detailMessage);
    }

    public EncryptionFailedException(Throwable throwable) {
        super(throwable);
    }

    public EncryptionFailedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
