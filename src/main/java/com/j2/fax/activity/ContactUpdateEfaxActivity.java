/*
 * Toolbar activity whose createFragment override supplies a new ContactUpdateEfaxFragment each
 * time it is called.
 */
package com.j2.fax.activity;

import androidx.fragment.app.Fragment;

import com.j2.fax.fragment.ContactUpdateEfaxFragment;

public class ContactUpdateEfaxActivity extends AbstractActivityWithToolBar {
    @Override
    protected Fragment createFragment() {
        return new ContactUpdateEfaxFragment();
    }
}
