package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of reserving or releasing a paid number: the number and whether it is now reserved.
 */
public class ReservePhoneNumberResponse {

    @SerializedName("phone_number")
    private String phoneNumber;

    @SerializedName("international_format")
    private String internationalFormat;

    @SerializedName("is_reserved")
    private Boolean isReserved;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getInternationalFormat() {
        return internationalFormat;
    }

    public Boolean getIsReserved() {
        return isReserved;
    }
}
