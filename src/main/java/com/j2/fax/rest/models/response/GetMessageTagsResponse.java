package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Tags of a message (myaccount/proxy/getMessageTags). The list is left untyped: TagListFragment
 * reads each item as the map Gson makes of {"tag": name}.
 */
public class GetMessageTagsResponse {

    @SerializedName("result")
    private ArrayList result;

    public ArrayList getResult() {
        return result;
    }
}
