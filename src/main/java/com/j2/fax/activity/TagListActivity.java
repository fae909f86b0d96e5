package com.j2.fax.activity;

import androidx.fragment.app.Fragment;

import com.j2.fax.R;
import com.j2.fax.fragment.TagListFragment;

/**
 * The tags of one fax (TagListFragment, extra "MessageIds") with the add-tag button.
 */
public class TagListActivity extends AbstractActivityWithToolBar {

    @Override
    protected Fragment createFragment() {
        return TagListFragment.newInstance(getIntent().getExtras());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_with_toolbar_fab;
    }
}
