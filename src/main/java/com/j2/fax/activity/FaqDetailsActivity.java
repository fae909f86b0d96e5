package com.j2.fax.activity;

import androidx.fragment.app.Fragment;

import com.j2.fax.fragment.FaqDetailsFragment;

/**
 * Hosts FaqDetailsFragment, which reads the entry's title and text from this intent
 * (FaqDetailsFragment.FAQ_DETAIL_TITLE / FAQ_DETAIL_DESCRIPTION).
 */
public class FaqDetailsActivity extends AbstractActivityWithToolBar {

    @Override
    protected Fragment createFragment() {
        return new FaqDetailsFragment();
    }
}
