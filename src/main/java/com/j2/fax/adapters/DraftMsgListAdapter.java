/*
 * Adapts a list of DraftEntity objects to a list view, one row per draft. Item ids come from each
 * draft's own id rather than its position, so a row keeps its id when drafts before it are
 * removed.
 */
package com.j2.fax.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.j2.fax.R;
import com.j2.fax.dbcache.DraftEntity;

import java.util.ArrayList;

/**
 * Rows of the draft list: the recipient (name, else number) and the subject of each draft.
 */
public class DraftMsgListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<DraftEntity> drafts;

    public DraftMsgListAdapter(Context context, ArrayList<DraftEntity> drafts) {
        this.context = context;
        this.drafts = drafts;
    }

    @Override
    public int getCount() {
        return drafts.size();
    }

    @Override
    public Object getItem(int position) {
        return drafts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return drafts.get(position).getDraftId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against the parent but not attached to it, so the list view stays in charge
            // of adding the row.
            convertView = LayoutInflater.from(context).inflate(R.layout.draft_list_row, parent, false);
        }
        DraftEntity draft = drafts.get(position);
        TextView recipient = convertView.findViewById(R.id.draft_recipient);
        TextView subject = convertView.findViewById(R.id.draft_subject);
        // A null or empty recipient name falls back to the number. For example, a draft with name
        // "" shows its number.
        recipient.setText(TextUtils.isEmpty(draft.getRecipientName()) ? draft.getRecipientNumber() : draft.getRecipientName());
        // A draft with no subject shows the draft_no_subject string instead of a blank line.
        subject.setText(TextUtils.isEmpty(draft.getSubject()) ? context.getString(R.string.draft_no_subject) : draft.getSubject());
        return convertView;
    }
}
