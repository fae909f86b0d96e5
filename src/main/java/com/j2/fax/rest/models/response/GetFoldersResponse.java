package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Folder list of a mailbox (myaccount/proxy/getFolders). NavDrawer turns it back into JSON and
 * reads the "result" array and each row's "folder" name.
 */
public class GetFoldersResponse {

    @SerializedName("result")
    private List<Result> result;

    public List<Result> getResult() {
        return result;
    }

    public static class Result {

        @SerializedName("folder")
        private String folder;

        public String getFolder() {
            return folder;
        }
    }
}
