/*
 * Wraps one phone number so Gson writes it as {"home_number": value} inside the address.
 */
package com.j2.fax.rest.models.request.paidSignupRequestClasses;

import com.google.gson.annotations.SerializedName;

/**
 * Phone number of a billing address.
 */
public class Phone {

    @SerializedName("home_number")
    private String homeNumber;

    public Phone(String homeNumber) {
        this.homeNumber = homeNumber;
    }
}
