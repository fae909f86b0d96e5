package com.j2.fax.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.dialog.ForwardBySelectorPopup;
import com.j2.fax.fragment.ViewFaxesFragment;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.util.Keys;

/**
 * Home screen: the messages of one folder (ViewFaxesFragment) with the navigation drawer, the
 * search menu, the compose button and, in edit mode, a contextual action bar for the checked
 * faxes.
 */
public class ViewFaxesActivity extends AbstractActivityWithToolBar {

    private static final int FORWARD_BY_SELECTOR = 35;
    private static final int FORWARD_BY_EMAIL = 136;
    private static final int FORWARD_BY_FAX = 137;
    /**
     * NavDrawer starts its screens from this activity with this request code.
     */
    private static final int NAV_DRAWER_SCREEN = 122;

    private ActionMode actionMode;
    private int numCheckedRows;

    @Override
    protected Fragment createFragment() {
        return ViewFaxesFragment.newInstance(getIntent().getExtras());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_nav_drawer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Opened without a folder (as the home screen): the inbox. Set before the fragment is
        // made, since it reads the folder from these extras.
        if (!getIntent().hasExtra("folderPath")) {
            getIntent().putExtra("folderPath", getString(R.string.inbox));
            getIntent().putExtra("folderName", getString(R.string.inbox));
        }
        super.onCreate(savedInstanceState);
        initNavDrawer();

        // A file shared with the app goes to the composer, or to the upgrade prompt when the
        // account cannot send.
        if (savedInstanceState == null && getIntent().hasExtra("file_uri_string")) {
            if (Main.isSendEnabled) {
                Intent faxComposerIntent = new Intent(this, FaxComposerActivity.class);
                faxComposerIntent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(Intent.EXTRA_TEXT));
                faxComposerIntent.putExtra("file_uri_string", getIntent().getStringExtra("file_uri_string"));
                GoogleAnalyticsTrackingHelper.trackScreenView(this, "Send Fax");
                startActivityForResult(faxComposerIntent, 22);
            } else {
                startActivity(new Intent(this, UpsellPopup.class));
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            // Leaving the inbox leaves the app (Main, under it, finishes on this result).
            setResult(Keys.ScreenReturnValues.EXIT_PROGRAM);
            super.onBackPressed();
        }
    }

    private ViewFaxesFragment getViewFaxesFragment() {
        return (ViewFaxesFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment_container);
    }

    public void sendFax() {
        FaxActionBarActivity.sendFax(this);
    }

    /**
     * Shows the edit-mode action bar with the number of checked faxes, or closes it.
     */
    public void enableContextualActionMode(boolean editMode, int numChecked) {
        numCheckedRows = numChecked;
        if (editMode) {
            if (actionMode == null) {
                actionMode = startSupportActionMode(editModeCallback);
            }
            if (actionMode != null) {
                actionMode.setTitle(getString(R.string.edit_mode_num_selected, numChecked));
            }
        } else if (actionMode != null) {
            // Cleared first, so onDestroyActionMode knows the fragment asked for it.
            ActionMode mode = actionMode;
            actionMode = null;
            mode.finish();
        }
    }

    private final ActionMode.Callback editModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.view_faxes_edit, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            ViewFaxesFragment fragment = getViewFaxesFragment();
            menu.findItem(R.id.move).setVisible(fragment.isMoveValidForFolder());
            // Read flags are offered where the more-actions popup offers them.
            boolean readFlags = Main.isEfaxBrand() && !ViewFaxesFragment.isCurrentFolderSentFolder();
            menu.findItem(R.id.mark_as_read).setVisible(readFlags);
            menu.findItem(R.id.mark_as_unread).setVisible(readFlags);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            ViewFaxesFragment fragment = getViewFaxesFragment();
            int itemId = item.getItemId();
            if (itemId == R.id.select_all) {
                // Selects everything, or clears the selection when everything is selected.
                fragment.selectAll(numCheckedRows < ViewFaxesFragment.messageList.size());
                return true;
            }
            if (itemId == R.id.tag) {
                fragment.showTagFaxesPopup(false);
                return true;
            }
            String messageIds = fragment.getCheckedMessageIds();
            if (messageIds.isEmpty()) {
                ToastHelper.toastAlert(R.string.toast_edit_faxes_none_selected).show();
                return true;
            }
            if (itemId == R.id.delete) {
                fragment.deleteFaxes();
            } else if (itemId == R.id.move) {
                fragment.showMoveToFolderPopup();
            } else if (itemId == R.id.forward) {
                showForwardFaxesPopup(messageIds);
            } else if (itemId == R.id.mark_as_read) {
                fragment.setMessageReadFlag(true);
            } else if (itemId == R.id.mark_as_unread) {
                fragment.setMessageReadFlag(false);
            } else {
                return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closed by the user (Done or Back): leave edit mode.
            if (actionMode != null) {
                actionMode = null;
                getViewFaxesFragment().setEditMode(false);
            }
        }
    };

    /**
     * Forwards the faxes by fax or e-mail as the user picks; accounts that cannot send forward by
     * e-mail straight away.
     */
    public void showForwardFaxesPopup(String messageIds) {
        GoogleAnalyticsTrackingHelper.sendEvent(this, "Folders", "Forward Fax", null, 0L);
        if (Main.isSendEnabled) {
            Intent intent = new Intent(this, ForwardBySelectorPopup.class);
            intent.putExtra("MessageIds", messageIds);
            startActivityForResult(intent, FORWARD_BY_SELECTOR);
        } else {
            forwardByEmail(messageIds);
        }
    }

    private void forwardByFax(String messageIds) {
        Intent intent = new Intent(this, FaxComposerActivity.class);
        intent.putExtra("forward_mode", true);
        intent.putExtra("forward_type", "ForwardByFax");
        intent.putExtra("MessageIds", messageIds);
        GoogleAnalyticsTrackingHelper.trackScreenView(this, "Forward by Fax");
        startActivityForResult(intent, FORWARD_BY_FAX);
    }

    private void forwardByEmail(String messageIds) {
        Intent intent = new Intent(this, FaxComposerActivity.class);
        intent.putExtra("useEmailCoverPage", true);
        intent.putExtra("forward_mode", true);
        intent.putExtra("forward_type", "ForwardByEmail");
        intent.putExtra("MessageIds", messageIds);
        GoogleAnalyticsTrackingHelper.trackScreenView(this, "Forward by Email");
        startActivityForResult(intent, FORWARD_BY_EMAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FORWARD_BY_SELECTOR) {
            if (resultCode == FORWARD_BY_FAX) {
                forwardByFax(data.getStringExtra("MessageIds"));
            } else if (resultCode == FORWARD_BY_EMAIL) {
                forwardByEmail(data.getStringExtra("MessageIds"));
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Screens the drawer opened report back here; the list decides what their result means.
        if (requestCode == NAV_DRAWER_SCREEN && getViewFaxesFragment() != null) {
            getViewFaxesFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * First login: explains the list (and the compose button, when the account can send) over the
     * whole screen until tapped.
     */
    public void showModalScreen() {
        final View overlay = findViewById(R.id.ll_modal_overlay);
        findViewById(R.id.tv_compose_tooltip).setVisibility(Main.isShowComposeTooltip() ? View.VISIBLE : View.GONE);
        overlay.setVisibility(View.VISIBLE);
        overlay.setOnClickListener(v -> {
            overlay.setVisibility(View.GONE);
            FaxActionBarActivity.showIntroScreen(false);
        });
    }

    /**
     * First login: points at the drawer button until tapped or until the drawer opens.
     */
    public void showNavDrawToolTip() {
        final View toolTip = findViewById(R.id.tv_nav_drawer_tooltip);
        toolTip.setVisibility(View.VISIBLE);
        toolTip.setOnClickListener(v -> toolTip.setVisibility(View.GONE));
        ((DrawerLayout) findViewById(R.id.drawer_layout)).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                toolTip.setVisibility(View.GONE);
            }
        });
    }
}
