package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Countries with numbers in the inventory. A new instance starts with an empty list, which
 * NumberChooser fills with the countries it shows.
 */
public class GetInventoryCountriesResponse {

    @SerializedName("countries")
    private List<Country> countries = new ArrayList<>();

    public List<Country> getCountries() {
        return countries;
    }

    public static class Country {

        @SerializedName("code")
        private String code;

        @SerializedName("name")
        private String name;

        @SerializedName("has_availability")
        private Boolean hasAvailability;

        @SerializedName("regions")
        private List<Region> regions;

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public Boolean getHasAvailability() {
            return hasAvailability;
        }

        /**
         * NumberChooser turns this list back into JSON and reads code, name and has_availability.
         */
        public List<Region> getRegions() {
            return regions;
        }
    }

    public static class Region {

        @SerializedName("code")
        private String code;

        @SerializedName("name")
        private String name;

        @SerializedName("has_availability")
        private Boolean hasAvailability;
    }
}
