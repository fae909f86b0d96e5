package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the signup calls (free, paid, demographics): the order numbers of the signup.
 */
public class GenericMapiSignupResponse {

    @SerializedName("order_number")
    private String orderNumber;

    @SerializedName("encrypted_order_number")
    private String encryptedOrderNumber;

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getEncryptedOrderNumber() {
        return encryptedOrderNumber;
    }
}
