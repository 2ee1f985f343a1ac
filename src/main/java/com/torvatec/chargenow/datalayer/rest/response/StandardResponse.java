package com.torvatec.chargenow.datalayer.rest.response;

import com.google.gson.annotations.SerializedName;

/**
 * The API status of an answer: a status code (200 on success) and its message.
 */
public class StandardResponse {

    @SerializedName("status_code")
    private int statusCode;

    @SerializedName("result_message")
    private String resultMessage;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }
}
