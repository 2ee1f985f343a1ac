/*
 * Error event that extends GetErrorEvent with an optional count of remaining attempts. The
 * two-argument constructor leaves the count at -1, which separates "not supplied" from a real
 * count such as 0.
 */
package com.torvatec.chargenow.datalayer.events;

/**
 * Error event for login, optionally carrying the number of remaining login attempts.
 *
 */
public class LoginErrorEvent extends GetErrorEvent {

    private int mRemainingLoginAttempts = -1;

    public LoginErrorEvent(int httpCode, String errorMessage) {
        super(httpCode, errorMessage);
    }

    public LoginErrorEvent(int httpCode, String errorMessage, int remainingLoginAttempts) {
        // Chains to the two-argument constructor first, then overwrites the -1 default, so passing
        // 2 gives 2.
        this(httpCode, errorMessage);
        mRemainingLoginAttempts = remainingLoginAttempts;
    }

    public int getRemainingLoginAttempts() {
        return mRemainingLoginAttempts;
    }

    public void setRemainingLoginAttempts(int remainingLoginAttempts) {
        this.mRemainingLoginAttempts = remainingLoginAttempts;
    }
}
