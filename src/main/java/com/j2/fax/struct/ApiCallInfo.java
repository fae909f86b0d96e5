package com.j2.fax.struct;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of one legacy api call: the url that was called, the loading message shown while it
 * ran and the server's reply, kept both as parsed json and as text.
 */
public class ApiCallInfo {

    private final String url;
    private final String loadingMessage;
    private final JSONObject jsonResponse;
    private final String responseString;

    public ApiCallInfo(String url, String loadingMessage, JSONObject jsonResponse) {
        this.url = url;
        this.loadingMessage = loadingMessage;
        this.jsonResponse = jsonResponse;
        this.responseString = (jsonResponse != null) ? jsonResponse.toString() : null;
    }

    /**
     * A reply that is not valid json keeps its text, and its json response is null.
     */
    public ApiCallInfo(String url, String loadingMessage, String responseString) {
        this.url = url;
        this.loadingMessage = loadingMessage;
        this.responseString = responseString;
        JSONObject json = null;
        if (responseString != null) {
            try {
                json = new JSONObject(responseString);
            } catch (JSONException e) {
                json = null;
            }
        }
        this.jsonResponse = json;
    }

    public String getUrl() {
        return url;
    }

    public String getLoadingMessage() {
        return loadingMessage;
    }

    public JSONObject getJsonResponse() {
        return jsonResponse;
    }

    /**
     * The reply's "apiResult" object, or null when the reply has none or is not json.
     */
    public JSONObject getApiResult() {
        return jsonResponse == null ? null : jsonResponse.optJSONObject("apiResult");
    }

    public String getResponseString() {
        return responseString;
    }
}
