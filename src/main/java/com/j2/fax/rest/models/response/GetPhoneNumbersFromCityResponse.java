package com.j2.fax.rest.models.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Numbers available in a city, or the free number reserved for a country.
 */
public class GetPhoneNumbersFromCityResponse {

    @SerializedName("phone_numbers")
    private List<PhoneNumber> phoneNumbers;

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * The JSON form of the response, so an empty reply prints as "{}" (SignupFreeFragment compares
     * it with an empty JSONObject).
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public static class PhoneNumber {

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
}
