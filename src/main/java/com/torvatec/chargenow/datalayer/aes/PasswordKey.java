package com.torvatec.chargenow.datalayer.aes;

/**
 * A key derived from a password together with its salt. Wraps JNCryptor's own key, whose members
 * only that library reads.
 */
public class PasswordKey {

    private final org.cryptonode.jncryptor.PasswordKey mKey;

    PasswordKey(org.cryptonode.jncryptor.PasswordKey key) {
        mKey = key;
    }

    org.cryptonode.jncryptor.PasswordKey getKey() {
        return mKey;
    }
}
