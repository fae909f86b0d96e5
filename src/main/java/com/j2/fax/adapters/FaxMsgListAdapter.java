package com.j2.fax.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.j2.fax.R;
import com.j2.fax.activity.ViewFaxesActivity;
import com.j2.fax.struct.FaxMessage;

import java.util.ArrayList;

/**
 * Rows of the fax message list. Each row shows the sender (the recipient in the sent folder), the
 * date and the page count; unread faxes are bold. In edit mode the fax image becomes a check box
 * that selects the row, and the adapter keeps count of the selected rows.
 */
public class FaxMsgListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<FaxMessage> messages;
    /**
     * Search results come from several folders, so their rows also name the folder.
     */
    private boolean isSearch;
    private boolean editMode;
    private boolean isSent;
    private boolean editImageVisible;
    private int numCheckedRows = 0;

    public FaxMsgListAdapter(Context context, ArrayList<FaxMessage> messages, boolean isSearch) {
        this(context, messages, isSearch, false, false);
    }

    public FaxMsgListAdapter(Context context, ArrayList<FaxMessage> messages, boolean isSearch, boolean editMode, boolean isSent) {
        setFaxMsgListAdapter(context, messages, isSearch, editMode, isSent);
    }

    /**
     * Points this adapter at another list and mode, as if it were newly built.
     */
    public void setFaxMsgListAdapter(Context context, ArrayList<FaxMessage> messages, boolean isSearch, boolean editMode, boolean isSent) {
        this.context = context;
        this.messages = messages;
        this.isSearch = isSearch;
        this.editMode = editMode;
        this.editImageVisible = editMode;
        this.isSent = isSent;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getNumCheckedRows() {
        return numCheckedRows;
    }

    public void clearNumCheckedRows() {
        numCheckedRows = 0;
    }

    public void increaseNumCheckedRows() {
        numCheckedRows++;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Shows the check box in place of the fax image on every row, or the fax image again.
     */
    public void setEditImageVisible(boolean visible) {
        this.editImageVisible = visible;
    }

    /**
     * Checks or unchecks the row at position and tells the list screen the new number of checked
     * rows.
     */
    public void faxImgOnClick(View view, int position) {
        FaxMessage fax = messages.get(position);
        boolean checked = !fax.getIsCheckedInUI();
        fax.setIsCheckedInUI(checked);
        if (checked) {
            numCheckedRows++;
        } else if (numCheckedRows > 0) {
            numCheckedRows--;
        }
        notifyDataSetChanged();
        if (context instanceof ViewFaxesActivity) {
            ((ViewFaxesActivity) context).enableContextualActionMode(true, numCheckedRows);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.fax_message_list_row, parent, false);
        }
        final View row = convertView;
        FaxMessage fax = messages.get(position);

        ImageView faxImage = row.findViewById(R.id.fax_img);
        TextView from = row.findViewById(R.id.fax_from);
        TextView received = row.findViewById(R.id.fax_received);
        TextView pages = row.findViewById(R.id.fax_pages);

        from.setText(isSent ? fax.getTo() : fax.getFrom());
        received.setText(fax.getReceived());
        String pagesText = context.getString(R.string.fax_list_num_pages, fax.getNumPages());
        if (isSearch) {
            pagesText = fax.getFolderName() + " - " + pagesText;
        }
        pages.setText(pagesText);

        // Unread faxes stand out in bold.
        int style = fax.getSeen() ? Typeface.NORMAL : Typeface.BOLD;
        from.setTypeface(null, style);
        received.setTypeface(null, style);

        if (editImageVisible) {
            faxImage.setImageResource(fax.getIsCheckedInUI() ? R.drawable.ic_fax_checked : R.drawable.ic_fax_unchecked);
        } else {
            faxImage.setImageResource(R.drawable.ic_fax_message);
        }
        row.setBackgroundColor(ContextCompat.getColor(context,
                fax.getIsCheckedInUI() && editImageVisible ? R.color.fax_list_row_checked : R.color.fax_list_row));

        if (editMode) {
            faxImage.setOnClickListener(v -> faxImgOnClick(row, position));
        } else {
            faxImage.setOnClickListener(null);
            faxImage.setClickable(false);
        }
        return row;
    }
}
