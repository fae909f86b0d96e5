/*
 * Gson maps the reply into three nested levels: apiResult, then its return code and result, then
 * the page's download URL, page number and message id. Each level is reached only through the one
 * above it. Any level may be null when its key is absent.
 */
package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of myaccount/digitizedSignature/initAndGetPage: where to download the image of one page.
 */
public class InitAndGetPageResponse {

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

        @SerializedName("url")
        private String url;

        /**
         * Because this is an int, a reply without pageNum reads as page 0 rather than null.
         */
        @SerializedName("pageNum")
        private int pageNum;

        @SerializedName("emMessageId")
        private String emMessageId;

        public String getUrl() {
            return url;
        }

        public int getPageNum() {
            return pageNum;
        }

        public String getEmMessageId() {
            return emMessageId;
        }
    }
}
