package com.j2.fax.util;

/**
 * Phone-number and query-string helpers.
 */
public class StringUtils {

    /**
     * Digits only: "+1 (555) 123-4567" gives "15551234567". Null stays null.
     */
    public static String cleanNumber(String number) {
        return cleanNumber(number, true, true);
    }

    /**
     * Removes the formatting of a phone number: brackets, dashes, dots and white space.
     *
     * @param removePlus      also remove a '+'
     * @param digitsOnly      keep nothing but digits (also drops '*' and '#' dialing symbols)
     */
    public static String cleanNumber(String number, boolean removePlus, boolean digitsOnly) {
        if (number == null) {
            return null;
        }
        String cleaned = number.replaceAll("[()\\-.\\s]", "");
        if (removePlus) {
            cleaned = cleaned.replace("+", "");
        }
        if (digitsOnly) {
            cleaned = cleaned.replaceAll("[^0-9]", "");
        }
        return cleaned;
    }

    /**
     * North-American display form: 10 digits give "(555) 123-4567", 11 digits starting with 1 give
     * "1 (555) 123-4567". Any other number is returned as it is.
     */
    public static String formatPhoneNumber(String number) {
        if (number == null) {
            return "";
        }
        String digits = cleanNumber(number);
        if (digits.length() == 10 && !number.trim().startsWith("+")) {
            return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
        }
        if (digits.length() == 11 && digits.startsWith("1")) {
            return "1 (" + digits.substring(1, 4) + ") " + digits.substring(4, 7) + "-" + digits.substring(7);
        }
        return number;
    }

    /**
     * The raw (still encoded) value of a query parameter, or "" when the url lacks it.
     * getQueryStringParamValue("a?did=1&messageId=5,6", "messageId") gives "5,6".
     */
    public static String getQueryStringParamValue(String url, String name) {
        if (url == null || name == null) {
            return "";
        }
        int query = url.indexOf('?');
        String[] params = (query < 0 ? url : url.substring(query + 1)).split("&");
        for (String param : params) {
            int eq = param.indexOf('=');
            if (eq > 0 && param.substring(0, eq).equals(name)) {
                return param.substring(eq + 1);
            }
        }
        return "";
    }

    /**
     * The int after a key that includes its separator and '=' (e.g. "&page="), or 0 when the url
     * lacks it or the value is no number.
     */
    public static int getIntFromQueryStringParam(String url, String key) {
        if (url == null || !url.contains(key)) {
            return 0;
        }
        String value = url.substring(url.indexOf(key) + key.length());
        int end = value.indexOf('&');
        if (end >= 0) {
            value = value.substring(0, end);
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
