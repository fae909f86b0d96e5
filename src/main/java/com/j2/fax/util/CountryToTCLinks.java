package com.j2.fax.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Link to the terms and conditions for a country: the site in the country's language, the
 * English (US) one for any other country.
 */
public class CountryToTCLinks {

    private static final String TERMS_PATH = "/legal/terms-and-conditions";
    private final Map<String, String> siteByCountry = new HashMap<>();

    public CountryToTCLinks() {
        siteByCountry.put("US", "en-us");
        siteByCountry.put("CA", "en-ca");
        siteByCountry.put("GB", "en-gb");
        siteByCountry.put("IE", "en-ie");
        siteByCountry.put("AU", "en-au");
        siteByCountry.put("DE", "de-de");
        siteByCountry.put("AT", "de-at");
        siteByCountry.put("FR", "fr-fr");
        siteByCountry.put("IT", "it-it");
        siteByCountry.put("ES", "es-es");
        siteByCountry.put("NL", "nl-nl");
        siteByCountry.put("JP", "ja-jp");
    }

    public String getTClink(String countryIso) {
        String site = countryIso == null ? null : siteByCountry.get(countryIso.trim().toUpperCase(Locale.US));
        return "https" + Keys.Constants.PROD_SERVER_DOMAIN + "/" + (site == null ? "en-us" : site) + TERMS_PATH;
    }
}
