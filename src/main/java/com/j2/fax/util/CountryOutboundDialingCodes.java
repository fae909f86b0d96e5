package com.j2.fax.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * International dialing (country calling) codes by ISO 3166 country code.
 */
public class CountryOutboundDialingCodes {

    private static final String[] CODES = {
            "US", "1", "CA", "1", "PR", "1", "MX", "52", "BR", "55", "AR", "54", "CL", "56", "CO", "57",
            "PE", "51", "VE", "58", "GB", "44", "IE", "353", "FR", "33", "DE", "49", "AT", "43", "CH", "41",
            "IT", "39", "ES", "34", "PT", "351", "NL", "31", "BE", "32", "LU", "352", "DK", "45", "SE", "46",
            "NO", "47", "FI", "358", "IS", "354", "PL", "48", "CZ", "420", "SK", "421", "HU", "36", "RO", "40",
            "BG", "359", "GR", "30", "CY", "357", "MT", "356", "SI", "386", "HR", "385", "EE", "372", "LV", "371",
            "LT", "370", "RU", "7", "UA", "380", "TR", "90", "IL", "972", "AE", "971", "SA", "966", "EG", "20",
            "ZA", "27", "NG", "234", "KE", "254", "IN", "91", "PK", "92", "CN", "86", "HK", "852", "TW", "886",
            "JP", "81", "KR", "82", "SG", "65", "MY", "60", "TH", "66", "PH", "63", "ID", "62", "VN", "84",
            "AU", "61", "NZ", "64"};

    private static final Map<String, String> CODE_BY_COUNTRY = new HashMap<>();

    static {
        for (int i = 0; i < CODES.length; i += 2) {
            CODE_BY_COUNTRY.put(CODES[i], CODES[i + 1]);
        }
    }

    /**
     * The calling code without "+" ("1" for US), or null for an unknown country.
     */
    public static String getOutboundDialingCode(String countryIso) {
        if (countryIso == null) {
            return null;
        }
        return CODE_BY_COUNTRY.get(countryIso.trim().toUpperCase(Locale.US));
    }
}
