/*
 * The fragment drives the contextual bar through enableContextualActionMode, and the single
 * actionMode field records whether a bar is open. Repeated enable calls therefore start only one
 * bar, and a disable call finishes only an open one. The callback looks up the fragment in the
 * list container when delete is tapped or when the bar closes.
 */
package com.j2.fax.activity;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.j2.fax.R;
import com.j2.fax.fragment.SignatureListFragment;

/**
 * Toolbar activity showing a SignatureListFragment, with the create buttons (camera, finger) in
 * its own layout. A long-pressed signature opens a contextual action bar whose delete action asks
 * the fragment to confirm the deletion; closing the bar deselects the signature.
 */
public class SignatureListActivity extends AbstractActivityWithToolBar {

    /**
     * Null whenever no contextual bar is open; it is cleared in onDestroyActionMode, however the
     * bar was closed.
     */
    private ActionMode actionMode;

    @Override
    protected Fragment createFragment() {
        return new SignatureListFragment();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.signature_list_activity;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Reload comes from the menu the base builds, so it is looked up after super; this screen
        // shows it.
        menu.findItem(R.id.Reload).setVisible(true);
        return true;
    }

    private SignatureListFragment getSignatureListFragment() {
        return (SignatureListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment_container);
    }

    public void enableContextualActionMode(boolean enable) {
        if (enable && actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        } else if (!enable && actionMode != null) {
            // The field is not cleared here: finish() leads to onDestroyActionMode, which clears
            // it and deselects.
            actionMode.finish();
        }
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(R.string.popup_delete_signature_title)
                    .setIcon(android.R.drawable.ic_menu_delete)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The bar holds only the delete item, so the item id is not checked.
            getSignatureListFragment().deleteSignaturePopup();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            // Also runs on Back or Done, so no selection outlives the bar.
            getSignatureListFragment().deselectSignature();
        }
    };
}
