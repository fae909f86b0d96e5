/*
 * Tells whether a country code names a European Union member by checking a fixed set of 27 codes.
 * The input is trimmed and upper-cased first, and null gives false.
 */
package com.j2.fax.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The member states of the European Union (ISO 3166 codes).
 */
public class EUCountries {

    private final Set<String> countries = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE"));

    public boolean isEUCountry(String countryIso) {
        return countryIso != null && countries.contains(countryIso.trim().toUpperCase(Locale.US));
    }
}
