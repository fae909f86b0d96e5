/*
 * Looks up a corporate customer-service phone number and e-mail by country code, from two maps
 * that the constructor fills in step with each other. Lookups upper-case the code first, so "gb"
 * finds "GB", and a null code gives null.
 */
package com.j2.fax.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Customer service of corporate accounts by country ("EU" for the European desk); null for a
 * country without its own desk.
 */
public class CorpCustomerSupport {

    private final Map<String, String> numbers = new HashMap<>();
    private final Map<String, String> emails = new HashMap<>();

    public CorpCustomerSupport() {
        add("US", "1 (800) 555-0142", "corporate-support@vendor.example");
        add("CA", "1 (800) 555-0142", "corporate-support@vendor.example");
        add("GB", "+44 20 7946 0142", "corporate-support-uk@vendor.example");
        add("EU", "+353 1 555 0142", "corporate-support-eu@vendor.example");
        add("JP", "+81 3 5555 0142", "corporate-support-jp@vendor.example");
    }

    private void add(String country, String number, String email) {
        numbers.put(country, number);
        emails.put(country, email);
    }

    public String getCorpCSNumber(String countryIso) {
        // A code with spaces around it finds nothing here, because it is only upper-cased and not
        // trimmed.
        return countryIso == null ? null : numbers.get(countryIso.toUpperCase(Locale.US));
    }

    public String getCorpCSEmail(String countryIso) {
        return countryIso == null ? null : emails.get(countryIso.toUpperCase(Locale.US));
    }
}
