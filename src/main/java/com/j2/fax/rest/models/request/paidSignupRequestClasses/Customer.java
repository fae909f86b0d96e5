/*
 * Carries the customer block of a signup request. Gson serializes it with snake_case keys and
 * nests the Address and PaymentMethod objects inside it. With no setters or getters, every value
 * must be passed to the constructor in one call.
 */
package com.j2.fax.rest.models.request.paidSignupRequestClasses;

import com.google.gson.annotations.SerializedName;

/**
 * Who signs up. The free signup gives email, countries and device id; the paid signup gives
 * name, email, billing address and card. No caller fills the password.
 */
public class Customer {

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    @SerializedName("country_code")
    private String countryCode;

    @SerializedName("phone_number_country_code")
    private String phoneNumberCountryCode;

    @SerializedName("machine_uuid")
    private String machineUuid;

    @SerializedName("address")
    private Address address;

    @SerializedName("payment_method")
    private PaymentMethod paymentMethod;

    /**
     * Arguments are positional and most are Strings, so swapping two of them still compiles and
     * sends each value under the wrong key.
     */
    public Customer(String firstName, String lastName, String email, String password, String countryCode, String phoneNumberCountryCode,
                    String machineUuid, Address address, PaymentMethod paymentMethod) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
        this.countryCode = countryCode;
        this.phoneNumberCountryCode = phoneNumberCountryCode;
        this.machineUuid = machineUuid;
        this.address = address;
        this.paymentMethod = paymentMethod;
    }
}
