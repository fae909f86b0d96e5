package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the account preference updates (renderAsJSON=true). "ma_success" is success; the other
 * message codes name the error.
 */
public class GenericUpdateContactPrefsResponse {

    @SerializedName("messageCode")
    private String messageCode;

    public String getMessageCode() {
        return messageCode;
    }
}
