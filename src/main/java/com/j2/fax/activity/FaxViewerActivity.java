package com.j2.fax.activity;

import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.j2.fax.R;
import com.j2.fax.fragment.FaxViewerFragment;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Hosts FaxViewerFragment. Its layout adds the signing menu (multiple_actions with action_a for
 * text and action_b for a signature) and the overlay shown behind it while it is open. The
 * viewer's menu items are added to the shared menu here and shown by the fragment. A selected
 * signature brings up a contextual action bar to remove it; Back goes through the fragment, which
 * asks before placed signatures are lost.
 */
public class FaxViewerActivity extends AbstractActivityWithToolBar {
    private static final String LOG_TAG = "FaxViewerActivity";

    private ActionMode signatureActionMode;

    @Override
    protected Fragment createFragment() {
        return new FaxViewerFragment();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_fax_viewer;
    }

    private FaxViewerFragment getFaxViewerFragment() {
        return (FaxViewerFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment_container);
    }

    /**
     * The viewer's own items after the shared menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean show = super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.fax_viewer, menu);
        return show;
    }

    /**
     * The fragment answers false when it used the press itself (closing the callouts, or asking
     * before unsaved signatures are dropped).
     */
    @Override
    public void onBackPressed() {
        FaxViewerFragment fragment = getFaxViewerFragment();
        if (fragment == null || fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Nothing is carried over a configuration change: the recreated fragment opens the fax again
     * from the intent extras, with its pages from the disk cache. (The fragment reads a retained
     * object as an array of the viewer's own state, so the base's retained task must not reach it.)
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Shows or hides the contextual action bar for the selected signature.
     */
    public void enableContextualActionMode(boolean enabled) {
        if (enabled && signatureActionMode == null) {
            signatureActionMode = startSupportActionMode(signatureActionModeCallback);
        } else if (!enabled && signatureActionMode != null) {
            // Cleared first, so finishing it here is not taken for the user closing it.
            ActionMode actionMode = signatureActionMode;
            signatureActionMode = null;
            actionMode.finish();
        }
    }

    private final ActionMode.Callback signatureActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.signature_options, menu);
            mode.setTitle(R.string.signature_options_title);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.remove_signature) {
                getFaxViewerFragment().removeSelectedSignature();
                return true;
            }
            return false;
        }

        /**
         * Closed by the user (done or Back): the signature is deselected.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (signatureActionMode != null) {
                signatureActionMode = null;
                getFaxViewerFragment().deselectSignature();
            }
        }
    };

    /**
     * Points once at the signing menu; a tap closes the tip.
     */
    public void showSignatureToolTip() {
        View signingMenu = findViewById(R.id.multiple_actions);
        if (isFinishing() || signingMenu == null || signingMenu.getVisibility() != View.VISIBLE) {
            return;
        }
        View toolTip = getLayoutInflater().inflate(R.layout.signature_tool_tip, null);
        final PopupWindow popupWindow = new PopupWindow(toolTip, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        toolTip.setOnClickListener(view -> popupWindow.dismiss());
        int margin = getResources().getDimensionPixelSize(R.dimen.signature_tool_tip_margin);
        popupWindow.showAtLocation(signingMenu, Gravity.BOTTOM | Gravity.END, margin, signingMenu.getHeight() + margin);
    }

    /**
     * Writes the PDF of pages startPage..endPage off the main thread (createPDF waits for pages
     * still downloading), then closes the progress dialog and offers the share choices.
     */
    public void startCreatePDFProcessing(final String title, final String faxId, final int totalPages, final int startPage, final int endPage) {
        Observable.fromCallable(() -> {
                    FaxViewerFragment.createPDF(title, faxId, totalPages, startPage, endPage);
                    return title;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "Creating the PDF failed", e);
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    @Override
                    public void onNext(String pdfTitle) {
                        FaxActionBarActivity.closeProgressDialog();
                        FaxViewerFragment fragment = getFaxViewerFragment();
                        if (fragment != null) {
                            fragment.startCustomChooserActivity();
                        }
                    }
                });
    }
}
