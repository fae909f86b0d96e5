/*
 * Gson fills apiResult, which wraps an Integer return code and a result that holds only the page
 * count. Callers go down both levels to read the count.
 */
package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of myaccount/digitizedSignature/init: return code 1 and the page count of the fax.
 */
public class InitPageResponse {

    @SerializedName("apiResult")
    private ApiResult apiResult;

    public ApiResult getApiResult() {
        return apiResult;
    }

    public static class ApiResult {

        @SerializedName("returnCode")
        private Integer returnCode;

        @SerializedName("result")
        private Result result;

        public Integer getReturnCode() {
            return returnCode;
        }

        public Result getResult() {
            return result;
        }
    }

    public static class Result {

        /**
         * Because this is an int, a missing pageCount parses as 0, not null, so zero pages cannot
         * be told apart from an absent field.
         */
        @SerializedName("pageCount")
        private int pageCount;

        public int getPageCount() {
            return pageCount;
        }
    }
}
