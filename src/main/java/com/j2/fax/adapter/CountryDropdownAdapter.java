package com.j2.fax.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.j2.fax.struct.KeyValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Spinner adapter listing every country as a KeyValuePair of its ISO code (key) and its name in
 * the device language (value), sorted by name. Rows show the name (KeyValuePair.toString()).
 */
public class CountryDropdownAdapter extends ArrayAdapter<KeyValuePair> {

    public CountryDropdownAdapter(Context context, int resource) {
        super(context, resource);
        List<KeyValuePair> countries = new ArrayList<>();
        for (String isoCode : Locale.getISOCountries()) {
            countries.add(new KeyValuePair(isoCode, new Locale("", isoCode).getDisplayCountry()));
        }
        Collections.sort(countries, (a, b) -> a.getValue().compareToIgnoreCase(b.getValue()));
        addAll(countries);
    }

    /**
     * Returns the position of the country with the given ISO code, or -1 when there is none.
     */
    public int getPosition(String isoCode) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getKey().equals(isoCode)) {
                return i;
            }
        }
        return -1;
    }
}
