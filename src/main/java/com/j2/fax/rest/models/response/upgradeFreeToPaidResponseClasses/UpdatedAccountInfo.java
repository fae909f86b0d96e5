package com.j2.fax.rest.models.response.upgradeFreeToPaidResponseClasses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Account info after an upgrade from free to paid.
 */
public class UpdatedAccountInfo {

    @SerializedName("didlist")
    private List<String> didlist;

    public List<String> getDidlist() {
        return didlist;
    }
}
