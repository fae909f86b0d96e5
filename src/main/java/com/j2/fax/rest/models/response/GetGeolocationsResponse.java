/*
 * Maps a geolocation reply into one Geolocation object. It holds the country (only its code is
 * mapped), a recommended city, an inventory region and a list of postal codes, and each is left
 * null when its key is missing.
 */
package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Where the device appears to be, with the city and region the number inventory suggests there.
 */
public class GetGeolocationsResponse {

    @SerializedName("geolocation")
    private Geolocation geolocation;

    public Geolocation getGeolocation() {
        return geolocation;
    }

    public static class Geolocation {

        /**
         * An object, not a string, in the JSON. Read the code with getCountry().getCode(), after
         * checking that getCountry() is not null.
         */
        @SerializedName("country")
        private Country country;

        @SerializedName("recommended_city")
        private String recommendedCity;

        @SerializedName("inventory_region")
        private String inventoryRegion;

        @SerializedName("postal_codes")
        private List<String> postalCodes;

        public Country getCountry() {
            return country;
        }

        public String getRecommendedCity() {
            return recommendedCity;
        }

        public String getInventoryRegion() {
            return inventoryRegion;
        }

        public List<String> getPostalCodes() {
            return postalCodes;
        }
    }

    public static class Country {

        @SerializedName("code")
        private String code;

        public String getCode() {
            return code;
        }
    }
}
