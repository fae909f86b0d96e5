package com.j2.fax.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j2.fax.R;
import com.j2.fax.cache.CacheController;
import com.j2.fax.listener.RemoveListener;
import com.j2.fax.struct.FaxUploadPage;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of the composer's attachment list: drag handle, thumbnail, file name and a remove button.
 * The list is the outgoing fax cache's page list, so a removal here changes the fax itself.
 */
public class AttachmentListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<FaxUploadPage> faxPageList;
    private RemoveListener removeListener;

    public AttachmentListAdapter(Context context, ArrayList<FaxUploadPage> faxPageList) {
        this.context = context;
        this.faxPageList = faxPageList;
    }

    /**
     * Told the position of a page after the remove button has taken it out of the list.
     */
    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    @Override
    public int getCount() {
        return faxPageList.size();
    }

    @Override
    public Object getItem(int position) {
        return faxPageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.attachment_list_item, parent, false);
        }

        FaxUploadPage page = faxPageList.get(position);
        ((ImageView) row.findViewById(R.id.iv_attachment_thumbnail)).setImageBitmap(page.getThumbnail());
        ((TextView) row.findViewById(R.id.tv_attachment_name)).setText(new File(page.getAttachmentPath()).getName());
        // The page being dragged is hidden; the list view draws it under the finger instead.
        row.setVisibility(page.isRowVisible() ? View.VISIBLE : View.INVISIBLE);

        row.findViewById(R.id.btn_remove_attachment).setOnClickListener(v -> {
            faxPageList.remove(position);
            CacheController.saveCachedData(CacheController.OUTGOING_FAX_CACHE);
            notifyDataSetChanged();
            removeListener.remove(position);
        });
        return row;
    }
}
