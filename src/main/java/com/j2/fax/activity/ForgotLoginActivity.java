package com.j2.fax.activity;

import androidx.fragment.app.Fragment;

import com.j2.fax.fragment.ForgotLoginFragment;

/**
 * Hosts ForgotLoginFragment: request the fax number by email or the PIN by fax number.
 */
public class ForgotLoginActivity extends AbstractActivityWithToolBar {

    @Override
    protected Fragment createFragment() {
        return new ForgotLoginFragment();
    }
}
