package com.j2.fax.activity;

import androidx.fragment.app.Fragment;

import com.j2.fax.fragment.SettingEmailManagerFragment;

/**
 * Hosts SettingEmailManagerFragment. The base hands the intent extras on as the fragment's
 * arguments, so the caller's "type" ("S" send, "R" receive) picks the list.
 */
public class SettingEmailManagerActivity extends AbstractActivityWithToolBar {

    @Override
    protected Fragment createFragment() {
        return new SettingEmailManagerFragment();
    }
}
