package com.j2.fax.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.j2.fax.struct.KeyValueDrawableTrio;

/**
 * Countries of the free signup drop-down: each row shows the country's name with its flag. The
 * item's key is the country code.
 */
public class SignupCountryDropdownAdapter extends ArrayAdapter<KeyValueDrawableTrio> {

    /**
     * @param resource a row layout whose root is a TextView
     */
    public SignupCountryDropdownAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindCountry(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindCountry(position, super.getDropDownView(position, convertView, parent));
    }

    private View bindCountry(int position, View row) {
        KeyValueDrawableTrio country = getItem(position);
        TextView text = (TextView) row;
        text.setText(country.getValue());
        text.setCompoundDrawablesWithIntrinsicBounds(country.getDrawable(), 0, 0, 0);
        return row;
    }
}
