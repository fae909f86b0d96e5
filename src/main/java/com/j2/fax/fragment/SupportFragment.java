/*
 * Shows the support screen. The phone text gets the formatted default customer-service number in
 * place of its %TELESALES_NUMBER% placeholder, plus a clickable link that opens the contact-us web
 * content. The call button forwards to the shared DialogListeners.callCSListener, and the email
 * button opens an EmailUsDialogFragment. onCreateView stores the inflated layout in the view field
 * before initView and setupLinkListeners look up views in it.
 */
package com.j2.fax.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.dialog.DialogListeners;
import com.j2.fax.dialog.EmailUsDialogFragment;
import com.j2.fax.util.AppLog;
import com.j2.fax.util.StringUtils;
import com.j2.fax.view.ClickSpan;

public class SupportFragment extends Fragment {

    private static final String TAG = "SupportFragment";
    private View view;
    private Button supportEmailBtn;
    private Button supportPhoneBtn;
    /**
     * Holds the most recent email dialog; each tap replaces it with a new instance.
     */
    private DialogFragment popupDialog;
    private TextView supportPhoneText;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        AppLog.d(TAG, "onCreateView() called with: " + "inflater = [" + inflater + "], container = [" + container + "], savedInstanceState = [" + savedInstanceState + "]");
        view = inflater.inflate(R.layout.support_screen_layout, container,
                false);
        getActivity().setTitle(getString(R.string.nav_drawer_support));
        // initView must run first: setupLinkListeners uses the views it looks up and adds the link
        // to the already substituted text.
        initView();
        setupLinkListeners();
        return view;
    }

    private void initView() {
        supportEmailBtn = (Button) view.findViewById(R.id.support_email_btn);
        supportPhoneBtn = (Button) view.findViewById(R.id.support_call_btn);
        supportPhoneText = (TextView) view.findViewById(R.id.support_call);
        // If the layout text has no placeholder, replace leaves it unchanged.
        String supportText = supportPhoneText.getText().toString().replace("%TELESALES_NUMBER%", StringUtils.formatPhoneNumber(
                Main.getDefaultCsNumber()));
        supportPhoneText.setText(supportText);
    }

    private void setupLinkListeners() {
        ClickSpan.clickify(supportPhoneText, getResources()
                .getString(R.string.support_phone_link), () -> {
            FaqDetailsFragment.showContactUsWebContent(
                    getResources().getString(R.string.faq_section_contact_customer_support),
                    getString(R.string.clickified_contact_url)
            );
        });
        supportPhoneText.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.link_highlight_color));

        supportPhoneBtn.setOnClickListener(view -> {
            // With no listener registered, the call button does nothing.
            if (DialogListeners.callCSListener != null) {
                DialogListeners.callCSListener.onClick(view);
            }
        });

        //Send eMail support button listener
        supportEmailBtn.setOnClickListener(view -> showSendemailPopup());
    }

    private void showSendemailPopup() {
        AppLog.d(TAG, "showSendemailPopup() called");
        try {
            FragmentTransaction t = null;
            if (getFragmentManager() != null) {
                t = getFragmentManager().beginTransaction();
            }
            Fragment previousDialogue = null;
            if (getFragmentManager() != null) {
                // Any fragment already under the "dialog" tag is removed in the same transaction,
                // so only one email dialog is shown at a time.
                previousDialogue = getFragmentManager().findFragmentByTag("dialog");
            }
            if (previousDialogue != null) {
                t.remove(previousDialogue);
            }

            if(t!=null) {
                // Adding the transaction to the back stack lets Back undo it and dismiss the
                // dialog.
                t.addToBackStack(null);
            }
            popupDialog = new EmailUsDialogFragment();
            popupDialog.show(t, "dialog");
        } catch (Exception e) {
            // Failures while showing the dialog are printed and otherwise ignored, so the tap then
            // has no visible effect.
            e.printStackTrace();
        }
    }
}
