package com.j2.fax.activity;

import androidx.fragment.app.Fragment;

import com.j2.fax.R;
import com.j2.fax.cache.CacheController;
import com.j2.fax.fragment.FaxComposerFragment;

/**
 * Hosts FaxComposerFragment, whose fax_composer layout holds the FaxBuilder and AttachmentBuilder
 * child fragments.
 */
public class FaxComposerActivity extends AbstractActivityWithToolBar {

    @Override
    protected Fragment createFragment() {
        return new FaxComposerFragment();
    }

    /**
     * A draft being viewed is saved back on leaving; entered data brings up the save/delete draft
     * choice; an untouched fax is dropped from the outgoing cache.
     */
    @Override
    public void onBackPressed() {
        FaxComposerFragment fragment = (FaxComposerFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment_container);
        if (fragment.isViewingDraft()) {
            fragment.userLeaveDraftScreen();
        } else if (fragment.userEnteredFaxData()) {
            fragment.userTryingToLeaveScreen();
        } else {
            CacheController.clearCachedData(CacheController.OUTGOING_FAX_CACHE);
            super.onBackPressed();
        }
    }

    /**
     * FaxComposerFragment reads the retained object as an array whose slot 0 is the base's.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return new Object[]{super.onRetainCustomNonConfigurationInstance()};
    }
}
