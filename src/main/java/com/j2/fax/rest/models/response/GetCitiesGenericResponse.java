package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Cities with numbers in the inventory. A new instance starts with an empty list, which
 * NumberChooser fills with the cities it shows.
 */
public class GetCitiesGenericResponse {

    @SerializedName("cities")
    private List<City> cities = new ArrayList<>();

    public List<City> getCities() {
        return cities;
    }

    public static class City {

        @SerializedName("code")
        private String code;

        @SerializedName("name")
        private String name;

        @SerializedName("local_by_area_code")
        private String localByAreaCode;

        @SerializedName("local_by_city")
        private String localByCity;

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getLocalByAreaCode() {
            return localByAreaCode;
        }

        public String getLocalByCity() {
            return localByCity;
        }
    }
}
