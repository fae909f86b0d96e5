package com.j2.fax.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.j2.fax.R;
import com.j2.fax.rest.models.response.GetAccountInfoResponse;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

/**
 * Rows of the account email list (settings). The list passed in is shown as it is, so the owner
 * changes it and calls notifyDataSetChanged(); each row's stable id is the pair's first value.
 * A row shows the address, a delete button and, for an address still waiting for verification
 * (a status other than "V"), a resend button.
 */
public class EmailListAdapter extends DragItemAdapter<Pair<Long, GetAccountInfoResponse.SendPendingSemail>, EmailListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void deleteEmail(int position);

        void onResend(int position);
    }

    private static final int VIEW_TYPE_EMAIL = 0;
    private static final int VIEW_TYPE_EMPTY = 1;

    private final int layoutId;
    private final int emptyLayoutId;
    private final int grabHandleId;
    private final boolean dragOnLongPress;
    private final OnItemClickListener listener;
    private final int emptyItemCount;

    /**
     * @param emptyLayoutId  row layout shown while the list is empty
     * @param grabHandleId   view of layoutId that starts a drag
     * @param emptyItemCount how many empty rows to show while the list is empty (0 for none)
     */
    public EmailListAdapter(ArrayList<Pair<Long, GetAccountInfoResponse.SendPendingSemail>> list, int layoutId, int emptyLayoutId,
                            int grabHandleId, boolean dragOnLongPress, OnItemClickListener listener, int emptyItemCount) {
        this.layoutId = layoutId;
        this.emptyLayoutId = emptyLayoutId;
        this.grabHandleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        this.listener = listener;
        this.emptyItemCount = emptyItemCount;
        // DragListView requires stable ids.
        setHasStableIds(true);
        setItemList(list);
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        return count == 0 ? emptyItemCount : count;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemCount() == 0 ? VIEW_TYPE_EMPTY : VIEW_TYPE_EMAIL;
    }

    @Override
    public long getUniqueItemId(int position) {
        // Empty rows get ids below every real row id (those count up from 0).
        if (super.getItemCount() == 0) {
            return -1 - position;
        }
        return mItemList.get(position).first;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_EMPTY) {
            View view = LayoutInflater.from(parent.getContext()).inflate(emptyLayoutId, parent, false);
            // Nothing to drag: the row itself is its handle.
            return new ViewHolder(view, view.getId(), false);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(view, grabHandleId, dragOnLongPress);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (getItemViewType(position) == VIEW_TYPE_EMPTY) {
            return;
        }
        GetAccountInfoResponse.SendPendingSemail email = mItemList.get(position).second;
        boolean pending = email.getStatus() != null && !email.getStatus().equalsIgnoreCase("V");

        holder.emailText.setText(email.getEmail());
        holder.statusText.setVisibility(pending ? View.VISIBLE : View.GONE);
        holder.resendButton.setVisibility(pending ? View.VISIBLE : View.GONE);
        holder.resendButton.setOnClickListener(v -> listener.onResend(holder.getAdapterPosition()));
        holder.deleteButton.setOnClickListener(v -> listener.deleteEmail(holder.getAdapterPosition()));
    }

    public static class ViewHolder extends DragItemAdapter.ViewHolder {
        final TextView emailText;
        final TextView statusText;
        final View resendButton;
        final View deleteButton;

        ViewHolder(View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView, handleResId, dragOnLongPress);
            emailText = itemView.findViewById(R.id.email_text);
            statusText = itemView.findViewById(R.id.email_status);
            resendButton = itemView.findViewById(R.id.resend_button);
            deleteButton = itemView.findViewById(R.id.delete_button);
        }
    }
}
