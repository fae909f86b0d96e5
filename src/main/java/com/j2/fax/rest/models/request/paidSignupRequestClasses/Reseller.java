package com.j2.fax.rest.models.request.paidSignupRequestClasses;

import com.google.gson.annotations.SerializedName;

/**
 * Where the signup comes from. Both callers pass only the install vid.
 */
public class Reseller {

    @SerializedName("reseller_id")
    private String resellerId;

    @SerializedName("partner_tracking_params")
    private String partnerTrackingParams;

    @SerializedName("vid")
    private String vid;

    public Reseller(String resellerId, String partnerTrackingParams, String vid) {
        this.resellerId = resellerId;
        this.partnerTrackingParams = partnerTrackingParams;
        this.vid = vid;
    }
}
