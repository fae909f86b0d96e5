package com.j2.fax.activity;

import android.content.Intent;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.j2.fax.R;
import com.j2.fax.fragment.LoginFragment;

/**
 * Hosts LoginFragment: fax number, PIN and the login button. The shared menu's Config item,
 * which LoginFragment shows on snapshot builds, opens the developer settings.
 */
public class LoginActivity extends AbstractActivityWithToolBar {

    @Override
    protected Fragment createFragment() {
        return new LoginFragment();
    }

    /**
     * LoginFragment reads the retained object as an array (slot 0 is the base's).
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return new Object[]{super.onRetainCustomNonConfigurationInstance()};
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.Config) {
            startActivity(new Intent(this, DevConfigScreen.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
