package com.j2.fax.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j2.fax.R;

import java.io.File;
import java.util.List;

/**
 * Rows of the file browser. Entries are full paths, or ".." for the parent directory; a row shows
 * the last path segment with a folder or file icon.
 */
public class FileBrowserAdapter extends ArrayAdapter<String> {

    public FileBrowserAdapter(Context context, List<String> directoryEntries) {
        super(context, R.layout.file_browser_row, directoryEntries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.file_browser_row, parent, false);
        }

        String entry = getItem(position);
        File file = new File(entry);
        boolean isParentEntry = "..".equals(entry);

        ((ImageView) row.findViewById(R.id.iv_file_browser_icon)).setImageResource(
                isParentEntry || file.isDirectory() ? R.drawable.ic_file_browser_folder : R.drawable.generic_file_icon);
        ((TextView) row.findViewById(R.id.tv_file_browser_name)).setText(isParentEntry ? entry : file.getName());
        return row;
    }
}
