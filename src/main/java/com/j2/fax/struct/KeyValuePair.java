package com.j2.fax.struct;

/**
 * A key with the text shown for it, e.g. a country code and the country's name in a spinner.
 */
public class KeyValuePair {

    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Adapters that show an item through toString() show its value.
     */
    @Override
    public String toString() {
        return value;
    }
}
