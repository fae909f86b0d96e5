package com.j2.fax.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.j2.fax.struct.ContactInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Binds rows of contacts the way a SimpleAdapter binds maps: each key in "from" is looked up in
 * the row's map and shown in the TextView with the matching id in "to" (the contact's name, or
 * nothing when the key is absent). The filter narrows the given list itself to the contacts whose
 * name contains the query, so a position in the shown list is also a position in the caller's
 * list. The rows the adapter was built with are kept to filter from.
 */
public class ContactListAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;
    private final List<HashMap<String, ContactInfo>> data;
    private final List<HashMap<String, ContactInfo>> allData;
    private final int resource;
    private final String[] from;
    private final int[] to;
    private Filter filter;

    public ContactListAdapter(Context context, List<HashMap<String, ContactInfo>> data, int resource, String[] from, int[] to) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.allData = new ArrayList<>(data);
        this.resource = resource;
        this.from = from;
        this.to = to;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(resource, parent, false);
        HashMap<String, ContactInfo> row = data.get(position);
        for (int i = 0; i < from.length; i++) {
            TextView textView = view.findViewById(to[i]);
            ContactInfo contact = row.get(from[i]);
            textView.setText(contact == null ? "" : contact.getName());
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<HashMap<String, ContactInfo>> matches = new ArrayList<>();
                    String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
                    for (HashMap<String, ContactInfo> row : allData) {
                        String name = row.get("name") == null ? null : row.get("name").getName();
                        if (query.length() == 0 || (name != null && name.toLowerCase(Locale.getDefault()).contains(query))) {
                            matches.add(row);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    data.clear();
                    data.addAll((List<HashMap<String, ContactInfo>>) results.values);
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
