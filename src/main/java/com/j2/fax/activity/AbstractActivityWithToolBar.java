package com.j2.fax.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.j2.fax.R;

/**
 * Host for one fragment under a toolbar. The toolbar is the support action bar with the up arrow;
 * the fragment from createFragment() goes into list_fragment_container and gets the intent
 * extras as its arguments.
 */
public abstract class AbstractActivityWithToolBar extends FaxActionBarActivity {

    protected abstract Fragment createFragment();

    /**
     * The host layout: it must hold a Toolbar "toolbar" and a frame "list_fragment_container".
     */
    protected int getLayoutResId() {
        return R.layout.activity_with_toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The toolbar replaces the window action bar.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After a configuration change the fragment manager has restored the fragment already.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.list_fragment_container) == null) {
            Fragment fragment = createFragment();
            if (getIntent().getExtras() != null) {
                fragment.setArguments(getIntent().getExtras());
            }
            fm.beginTransaction().add(R.id.list_fragment_container, fragment).commit();
        }
    }
}
