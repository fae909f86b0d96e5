package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of a message (myaccount/proxy/getMessageBody); the first result holds the HTML body.
 */
public class getMessageBodyResponse {

    @SerializedName("result")
    private List<Result> result;

    public List<Result> getResult() {
        return result;
    }

    public static class Result {

        @SerializedName("body")
        private String body;

        public String getBody() {
            return body;
        }
    }
}
