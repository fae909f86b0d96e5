package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the myaccount/proxy mail calls: a result text ("1", "1:OK", ...) or an error object
 * carrying a message.
 */
public class GenericVersionAndResultResponse {

    @SerializedName("result")
    private String result;

    @SerializedName("error")
    private Error error;

    public String getResult() {
        return result;
    }

    public Error getError() {
        return error;
    }

    public static class Error {

        @SerializedName("message")
        private String errorMessage;

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
