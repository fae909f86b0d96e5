/*
 * Parses the billing-country list into Country entries, each of which may carry a Region list.
 * Gson fills the private fields directly, and the class exposes only getters.
 */
package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Countries a card can be billed in, with their regions, postal code label and marketing email
 * option.
 */
public class GetBillingCountriesResponse {

    @SerializedName("countries")
    private List<Country> countries;

    public List<Country> getCountries() {
        return countries;
    }

    public static class Country {

        @SerializedName("code")
        private String code;

        @SerializedName("name")
        private String name;

        /**
         * Primitive boolean, so a country without the has_regions key reads as false rather than
         * null.
         */
        @SerializedName("has_regions")
        private boolean hasRegions;

        /**
         * Null when the key is absent, so check the list (or hasRegions) before iterating over it.
         */
        @SerializedName("regions")
        private List<Region> regions;

        @SerializedName("has_postal_code")
        private boolean hasPostalCode;

        /**
         * A missing key is tolerated here as well: the label becomes null while hasPostalCode
         * defaults to false.
         */
        @SerializedName("postal_code_label")
        private String postalCodeLabel;

        @SerializedName("marketing_email_option")
        private String marketingEmailOption;

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public boolean getHasRegions() {
            return hasRegions;
        }

        public List<Region> getRegions() {
            return regions;
        }

        public boolean getHasPostalCode() {
            return hasPostalCode;
        }

        public String getPostalCodeLabel() {
            return postalCodeLabel;
        }

        /**
         * One of Keys.MarketingEmailOptions: "NONE", "OPT-OUT" or "OPT-IN".
         */
        public String getMarketingEmailOption() {
            return marketingEmailOption;
        }
    }

    /**
     * A code and name pair; nothing else about a region is mapped.
     */
    public static class Region {

        @SerializedName("code")
        private String code;

        @SerializedName("name")
        private String name;

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }
}
