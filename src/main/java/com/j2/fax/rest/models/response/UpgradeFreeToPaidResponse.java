package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;
import com.j2.fax.rest.models.response.upgradeFreeToPaidResponseClasses.UpdatedAccountInfo;

/**
 * Reply of myaccount/mobile/upgradeFreeToPaid. The updated account info lists the account's
 * numbers; the last one is the upgraded number.
 */
public class UpgradeFreeToPaidResponse {

    @SerializedName("result")
    private Integer result;

    @SerializedName("updatedAccountInfo")
    private UpdatedAccountInfo updatedAccountInfo;

    public Integer getResult() {
        return result;
    }

    public UpdatedAccountInfo getUpdatedAccountInfo() {
        return updatedAccountInfo;
    }
}
