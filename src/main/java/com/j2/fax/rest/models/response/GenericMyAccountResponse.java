package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the myaccount calls that answer with an apiResult block (signatures, contacts, forward)
 * and, on some errors, a messageCode.
 */
public class GenericMyAccountResponse {

    @SerializedName("apiResult")
    private ApiResult apiResult;

    @SerializedName("messageCode")
    private String messageCode;

    public ApiResult getApiResult() {
        return apiResult;
    }

    public String getMessageCode() {
        return messageCode;
    }

    public static class ApiResult {

        @SerializedName("returnCode")
        private Integer returnCode;

        public Integer getReturnCode() {
            return returnCode;
        }
    }
}
