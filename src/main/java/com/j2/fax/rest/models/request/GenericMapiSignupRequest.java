package com.j2.fax.rest.models.request;

import com.google.gson.annotations.SerializedName;
import com.j2.fax.rest.models.request.paidSignupRequestClasses.Customer;
import com.j2.fax.rest.models.request.paidSignupRequestClasses.Reseller;
import com.j2.fax.rest.models.request.paidSignupRequestClasses.Service;

/**
 * JSON body of the free and paid signup calls: who sells (reseller), who signs up (customer) and
 * what is bought (service). Null members are left out of the JSON.
 */
public class GenericMapiSignupRequest {

    @SerializedName("reseller")
    private Reseller reseller;

    @SerializedName("customer")
    private Customer customer;

    @SerializedName("service")
    private Service service;

    public GenericMapiSignupRequest(Reseller reseller, Customer customer, Service service) {
        this.reseller = reseller;
        this.customer = customer;
        this.service = service;
    }
}
