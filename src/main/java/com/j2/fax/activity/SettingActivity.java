package com.j2.fax.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.j2.fax.R;
import com.j2.fax.fragment.SettingsFragment;

/**
 * Settings, reached from the navigation drawer. SettingsFragment is a framework
 * PreferenceFragment, so it goes in with the framework fragment manager.
 */
public class SettingActivity extends FaxActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The toolbar replaces the window action bar.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_drawer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        setTitle(R.string.settings_title);
        initNavDrawer();

        // After a configuration change the fragment manager has restored the fragment already.
        if (getFragmentManager().findFragmentById(R.id.list_fragment_container) == null) {
            getFragmentManager().beginTransaction().add(R.id.list_fragment_container, new SettingsFragment()).commit();
        }
    }

    /**
     * Back from a screen it opened (name, PIN, e-mail addresses): the rows are built from the
     * account when the fragment is created, so a new one shows what was changed there.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        getFragmentManager().beginTransaction().replace(R.id.list_fragment_container, new SettingsFragment()).commit();
    }
}
