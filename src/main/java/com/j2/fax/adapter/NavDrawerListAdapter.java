/*
 * Shows each NavDrawerItem of the given list as a titled row, with the title colour chosen by the
 * item's type. Row ids are positions, so they change if the list is reordered.
 */
package com.j2.fax.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.j2.fax.R;
import com.j2.fax.util.Keys;
import com.j2.fax.util.NavDrawerItem;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer. The compose row is drawn in the accent colour and the bottom menu
 * rows in a muted colour, so the drawer's groups can be told apart.
 */
public class NavDrawerListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<NavDrawerItem> items;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Its title and colour are both set again below, so
        // nothing from an earlier item stays.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_nav_drawer, parent, false);
        }
        NavDrawerItem item = items.get(position);
        TextView title = convertView.findViewById(R.id.nav_drawer_item_title);
        title.setText(item.getName());
        int colour;
        // Custom action items get the red accent, system items the menu text colour, and any other
        // type falls to the folder text colour.
        if (item.getType() == Keys.NavItemType.CUSTOM_ACTION_ITEM) {
            colour = R.color.colorAccentRed;
        } else if (item.getType() == Keys.NavItemType.SYSTEM_ITEM) {
            colour = R.color.nav_drawer_menu_text;
        } else {
            colour = R.color.nav_drawer_folder_text;
        }
        // getColor turns the resource id into a colour value; setTextColor reads any int it gets
        // as the colour itself.
        title.setTextColor(ContextCompat.getColor(context, colour));
        return convertView;
    }
}
