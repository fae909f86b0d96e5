package com.j2.fax.activity;

import androidx.fragment.app.Fragment;

import com.j2.fax.fragment.SupportFragment;

/**
 * Hosts SupportFragment: call or email customer support.
 */
public class SupportActivity extends AbstractActivityWithToolBar {

    @Override
    protected Fragment createFragment() {
        return new SupportFragment();
    }
}
