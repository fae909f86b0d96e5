package com.j2.fax.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.j2.fax.R;
import com.j2.fax.fragment.ViewDraftsFragment;

/**
 * The saved drafts (ViewDraftsFragment) with the navigation drawer and the compose button. The
 * drawer opens it as the only screen of its task.
 */
public class ViewDraftsActivity extends AbstractActivityWithToolBar {

    @Override
    protected Fragment createFragment() {
        return ViewDraftsFragment.newInstance(getIntent().getExtras());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_nav_drawer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNavDrawer();
    }

    public void sendFax() {
        FaxActionBarActivity.sendFax(this);
    }
}
