package com.j2.fax.activity;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.j2.fax.R;
import com.j2.fax.fragment.ContactDetailsFragment;

/**
 * Toolbar activity showing a ContactDetailsFragment. The Edit and Delete menu items go to the
 * fragment's handlers.
 */
public class ContactDetailsActivity extends AbstractActivityWithToolBar {
    @Override
    protected Fragment createFragment() {
        return new ContactDetailsFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ContactDetailsFragment fragment = (ContactDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment_container);
        if (item.getItemId() == R.id.Edit_Contact) {
            fragment.handleEditContact();
            return true;
        } else if (item.getItemId() == R.id.Delete_Contact) {
            fragment.handleDeleteContact();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
