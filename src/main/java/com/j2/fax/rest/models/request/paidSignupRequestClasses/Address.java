/*
 * Holds the billing address that Gson writes into a paid signup request, renaming each field to
 * its snake_case JSON key. The object is filled once through the constructor and has no setters or
 * getters.
 */
package com.j2.fax.rest.models.request.paidSignupRequestClasses;

import com.google.gson.annotations.SerializedName;

/**
 * Billing address of a paid signup.
 */
public class Address {

    @SerializedName("address_line_1")
    private String addressLine1;

    @SerializedName("address_line_2")
    private String addressLine2;

    @SerializedName("city")
    private String city;

    @SerializedName("country_code")
    private String countryCode;

    @SerializedName("region_code")
    private String regionCode;

    @SerializedName("postal_code")
    private String postalCode;

    /**
     * A nested object rather than a string, so the phone goes out as {"home_number": ...} inside
     * the address block.
     */
    @SerializedName("phone")
    private Phone phone;

    public Address(String addressLine1, String addressLine2, String city, String countryCode, String regionCode, String postalCode, Phone phone) {
        this.addressLine1 = addressLine1;
        this.addressLine2 = addressLine2;
        this.city = city;
        this.countryCode = countryCode;
        this.regionCode = regionCode;
        this.postalCode = postalCode;
        this.phone = phone;
    }
}
