package com.torvatec.chargenow.datalayer.events;

/**
 * A failed request: its HTTP or API status code (-1 or 0 when there is none) and a message.
 */
public class GetErrorEvent {

    private final int mErrorCode;
    private final String mErrorMessage;

    public GetErrorEvent(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
