package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Telesales (ts) and customer service (cs) phone numbers. A number equal to the text "null" counts
 * as missing.
 */
public class GetTSCSResponse {

    @SerializedName("result")
    private Integer result;

    @SerializedName("ts")
    private String ts;

    @SerializedName("cs")
    private String cs;

    public Integer getResult() {
        return result;
    }

    public String getTs() {
        return ts;
    }

    public String getCs() {
        return cs;
    }
}
