package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;
import com.j2.fax.rest.models.response.getPaidSignupInfoResponseClasses.Pricing;

/**
 * Paid plan offered at signup (signup/v1/signup/offers?offer_code=...). FetchMapi only caches it
 * as Gson JSON in signupPreferences, so it has no getters.
 */
public class GetPaidSignupInfoResponse {

    @SerializedName("offer_code")
    private String offerCode;

    @SerializedName("pricing")
    private Pricing pricing;
}
