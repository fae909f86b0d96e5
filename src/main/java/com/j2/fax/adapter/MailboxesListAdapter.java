/*
 * Adapts the shared static Main.mailboxDidList to a list view. Size and items are read straight
 * from that collection on every call, so the rows follow whatever it holds when the list asks.
 */
package com.j2.fax.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.util.StringUtils;

/**
 * The account's fax numbers (Main.mailboxDidList), one formatted number a row, in the list's
 * order: row n is Main.mailboxDidList.toArray()[n].
 */
public class MailboxesListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    public MailboxesListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return Main.mailboxDidList.size();
    }

    @Override
    public Object getItem(int position) {
        // A new array is built on every call, so one lookup costs time in proportion to the list's
        // size. The position must be below getCount().
        return Main.mailboxDidList.toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout's root must be a TextView, since both recycled and new views are cast to
        // one.
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.list_item_nav_mailboxes, parent, false));
        row.setText(StringUtils.formatPhoneNumber(getItem(position).toString()));
        return row;
    }
}
