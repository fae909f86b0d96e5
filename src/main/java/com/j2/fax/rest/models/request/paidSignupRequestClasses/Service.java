package com.j2.fax.rest.models.request.paidSignupRequestClasses;

import com.google.gson.annotations.SerializedName;

/**
 * What is bought: the offer and the number (a reserved number, or a phone city code to pick one
 * from). The free signup sends "true" for the terms and its language; the paid signup sends the
 * currency. No caller fills the last three.
 */
public class Service {

    @SerializedName("phone_city_code")
    private String phoneCityCode;

    @SerializedName("phone_number")
    private String phoneNumber;

    @SerializedName("offer_code")
    private String offerCode;

    @SerializedName("t_and_c_accepted")
    private String tAndCAccepted;

    @SerializedName("currency_code")
    private String currencyCode;

    @SerializedName("language_code")
    private String languageCode;

    @SerializedName("phone_number_country_code")
    private String phoneNumberCountryCode;

    @SerializedName("partner_tracking_params")
    private String partnerTrackingParams;

    @SerializedName("porting_phone_number")
    private String portingPhoneNumber;

    public Service(String phoneCityCode, String phoneNumber, String offerCode, String tAndCAccepted, String currencyCode, String languageCode,
                   String phoneNumberCountryCode, String partnerTrackingParams, String portingPhoneNumber) {
        this.phoneCityCode = phoneCityCode;
        this.phoneNumber = phoneNumber;
        this.offerCode = offerCode;
        this.tAndCAccepted = tAndCAccepted;
        this.currencyCode = currencyCode;
        this.languageCode = languageCode;
        this.phoneNumberCountryCode = phoneNumberCountryCode;
        this.partnerTrackingParams = partnerTrackingParams;
        this.portingPhoneNumber = portingPhoneNumber;
    }
}
