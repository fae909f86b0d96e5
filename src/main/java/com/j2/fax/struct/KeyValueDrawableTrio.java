package com.j2.fax.struct;

/**
 * A key with the text and the drawable shown for it, e.g. a country code, the country's name and
 * its flag in a drop-down.
 */
public class KeyValueDrawableTrio {

    private final String key;
    private final String value;
    private final int drawable;

    public KeyValueDrawableTrio(String key, String value, int drawable) {
        this.key = key;
        this.value = value;
        this.drawable = drawable;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the drawable resource id
     */
    public int getDrawable() {
        return drawable;
    }

    @Override
    public String toString() {
        return value;
    }
}
