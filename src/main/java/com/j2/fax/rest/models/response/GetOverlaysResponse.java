/*
 * Mirrors the nesting apiResult, then result, then ovrlys. Reaching the list takes
 * getApiResult().getResult().getOvrlys(), and each step returns null when its key is missing, so
 * check every level.
 */
package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stored signatures of the account (myaccount/digitizedSignature/getOvrlys):
 * apiResult.result.ovrlys is the list of {id, name}.
 */
public class GetOverlaysResponse {

    @SerializedName("apiResult")
    private ApiResult apiResult;

    public ApiResult getApiResult() {
        return apiResult;
    }

    public static class ApiResult {

        /**
         * Integer, so a missing returnCode stays null; unboxing it into an int throws
         * NullPointerException.
         */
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

        @SerializedName("ovrlys")
        private List<Ovrly> ovrlys;

        public List<Ovrly> getOvrlys() {
            return ovrlys;
        }
    }

    public static class Ovrly {

        /**
         * Kept as text; Gson also accepts a JSON number here and stores it as its string form.
         */
        @SerializedName("id")
        private String id;

        @SerializedName("name")
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
