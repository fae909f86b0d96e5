package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the myaccount calls that answer with a bare {"result": code}: forgot number / PIN and
 * sendFaxImage. A code above -1 means success, other codes are looked up in ApiResponseCodeMap.
 */
public class GenericMyAccountResult {

    @SerializedName("result")
    private Integer result;

    public Integer getResult() {
        return result;
    }
}
