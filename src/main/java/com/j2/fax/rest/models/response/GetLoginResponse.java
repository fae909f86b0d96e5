package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of myaccount/mobile/login. The result is read as text: "1" is success, "-9" a corporate
 * user not on the white list, anything else an error code.
 */
public class GetLoginResponse {

    @SerializedName("result")
    private String result;

    public String getResult() {
        return result;
    }
}
