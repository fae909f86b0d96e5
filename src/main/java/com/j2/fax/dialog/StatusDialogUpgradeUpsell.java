/*
 * Shows one of several status, error and upsell dialogs, chosen by an integer type that
 * newInstance stores in the fragment arguments. onCreate sets a frameless light theme, which
 * onCreateDialog applies to a Dialog whose back press pops the shared dialog queue before
 * dismissing. onCreateView inflates the layout for the type and fills the paid-welcome layout with
 * offer pricing and links. It then looks up each known control and placeholder text view, and
 * wires only those the layout contains. Most controls either pop the queue and dismiss, or call
 * the matching static listener in DialogListeners when one is set and then dismiss.
 */
package com.j2.fax.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaqActivity;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.SendRatesActivity;
import com.j2.fax.helper.DialogHelper;
import com.j2.fax.rest.models.response.GetOfferCodeDetailResponse;
import com.j2.fax.util.StringUtils;
import com.j2.fax.view.ClickSpan;

/**
 * Create instances through newInstance so the arguments bundle exists; onCreateView reads the type
 * from getArguments().
 */
public class StatusDialogUpgradeUpsell extends DialogFragment {

    /**
     * Root of the inflated layout, returned from onCreateView; click lambdas below declare their
     * own parameter v, which is the clicked view and hides this field inside them.
     */
    private View v;
    private static final String TAG = "StatusDialogUpgradeUpse";

    /**
     * Stores title as 0 and the given type; only type is read in this class.
     */
    public static StatusDialogUpgradeUpsell newInstance(int type) {
        StatusDialogUpgradeUpsell frag = new StatusDialogUpgradeUpsell();
        Bundle args = new Bundle();
        args.putInt("title", 0);
        args.putInt("type", type);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is built so that getTheme() in onCreateDialog
        // returns Theme_Holo_Light.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // An anonymous Dialog subclass, so that the back key goes through the same queue pop as
        // the close buttons.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // This make sure that when dismissing listeners should never be called.
                DialogHelper.popFromDialogQueueNew();
                // The queue is popped before dismiss(), the same order as the close controls
                // below.
                dismiss();
            }
        };

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getInt returns 0 when type is absent, which selects the generic error layout.
        int type = getArguments().getInt("type");


        // init dialog view
        if (type == 0) {
            v = inflater.inflate(R.layout.status_dialog_generic_error, container, false);
        } else if (type == 22) {
            v = inflater.inflate(R.layout.status_dialog_welcome_paid, container, false);
        } else if (type == 8) {
            v = inflater.inflate(R.layout.status_dialog_upsell_free_receive, container, false);
        } else if (type == 1) {
            v = inflater.inflate(R.layout.status_dialog_upsell_sent1, container, false);
        } else if (type == 2) {
            v = inflater.inflate(R.layout.status_dialog_upsell_sent2, container, false);
        } else if (type == 3) {
            v = inflater.inflate(R.layout.status_dialog_credit_card_invalid, container, false);
        } else if (type == 4) {
            v = inflater.inflate(R.layout.status_dialog_email_taken, container, false);
        } else if (type == 6) {
            v = inflater.inflate(R.layout.status_dialog_number_not_avaliable, container, false);
        } else if (type == 7) {
            v = inflater.inflate(R.layout.status_dialog_account_already_created, container, false);
        } else if (type == 5) {
            v = inflater.inflate(R.layout.status_dialog_email_invalid, container, false);
        } else if (type == 9) {
            v = inflater.inflate(R.layout.status_dialog_generic_error, container, false);
        } else if (type == 10) {
            v = inflater.inflate(R.layout.status_dialog_free_send_limit, container, false);
        } else if (type == 11) {
            v = inflater.inflate(R.layout.status_dialog_send_gift_expired, container, false);
        } else if (type == 12) {
            v = inflater.inflate(R.layout.status_dialog_send_fax_upsell, container, false);
        } else if (type == 13) {
            v = inflater.inflate(R.layout.status_dialog_contact_upsell, container, false);
        } else if (type == 14) {
            v = inflater.inflate(R.layout.status_dialog_forward_by_fax_upsell, container, false);
        } else if (type == 15) {
            v = inflater.inflate(R.layout.status_dialog_signature_upsell, container, false);
        } else if (type == 16) {
            v = inflater.inflate(R.layout.status_dialog_upgrade_complete, container, false);
        } else if (type == 17) {
            v = inflater.inflate(R.layout.status_dialog_upgrade_complete, container, false);
        } else if (type == 18) {
            v = inflater.inflate(R.layout.status_dialog_marketing_opt_out, container, false);
        } else if (type == 19) {
            v = inflater.inflate(R.layout.status_dialog_marketing_opt_in, container, false);
        } else if (type == 21) {
            v = inflater.inflate(R.layout.status_dialog_activation_in_progress, container, false);
        }

        // Type 22, the paid welcome dialog, is the only layout filled from cached account and
        // offer data.
        if (type == 22) {
            TextView tvPlanFeeDetail = v.findViewById(R.id.tv_plan_plus_trial_fee_detail);
            TextView tvPlanDesMore = v.findViewById(R.id.tv_plan_des_more);
            GetOfferCodeDetailResponse offerCodeDetail = null;
            String code = null;
            // A failure reading the offer code from cached account info is printed and leaves code
            // null, which skips the pricing block.
            try {
                code = Main.getDbCacheController().getAccountInfoFromDB(Main.getEfaxNumber()).getOffercode();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (code != null) {
                // If getOfferCodeDetailFromDb throws, offerCodeDetail stays null and the trial and
                // page lines below are skipped; if only setText fails, they still run.
                try {
                    offerCodeDetail = Main.getDbCacheController().getOfferCodeDetailFromDb(code);
                    tvPlanFeeDetail.setText(offerCodeDetail.getPricing().getSubscriptionFeeFormatted());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (offerCodeDetail != null) {
                try {
                    TextView tvFreeTrialExtra = v.findViewById(R.id.tv_free_trial_extra);
                    // The extra trial note is made visible only for a free trial duration of
                    // exactly 1; otherwise it keeps the visibility the layout gives it.
                    if (offerCodeDetail.getPricing().getFreeTrialDuration() == 1) {
                        tvFreeTrialExtra.setVisibility(View.VISIBLE);
                    }
                    // Free inbound pages are rounded to the nearest whole number and passed twice
                    // to the format string.
                    int freePages = (int) Math.round(offerCodeDetail.getPricing().getFreeInboundPages());
                    String firstLine = String.format(getResources().getString(R.string.plandetails_includedpages_paid), freePages, freePages);
                    // The formatted line is put in front of the text already in the layout.
                    tvPlanDesMore.setText(firstLine + tvPlanDesMore.getText());
                    SpannableStringBuilder style = new SpannableStringBuilder(tvPlanDesMore.getText());
                    // The bold span runs from the end of the prepended line to one short of the
                    // full length, so the last character stays plain; for example, a 30-character
                    // first line in 80 characters of text makes characters 30 to 78 bold.
                    style.setSpan(new StyleSpan(Typeface.BOLD), firstLine.length(), tvPlanDesMore.getText().toString().length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvPlanDesMore.setText(style);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }

            TextView customerAgreementFormatForPaid = v.findViewById(R.id.tv_customer_agreement_text);
            // Tapping the agreement link shows the customer agreement and pops the dialog queue;
            // this callback does not call dismiss().
            ClickSpan.clickify(customerAgreementFormatForPaid, getResources().getString(R.string.rosca_serviceinfo_android_link),
                    () -> {
                        FaxActionBarActivity.showCustomerAgreement();
                        DialogHelper.popFromDialogQueueNew();
                    });
            // Link colours are set after each clickify call, one per link text view.
            customerAgreementFormatForPaid.setLinkTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccentBlue));
            TextView tvPlanDesAdditional = v.findViewById(R.id.tv_plan_des_additional);
            ClickSpan.clickify(tvPlanDesAdditional, getResources().getString(R.string.signup_upgrade_moredetail_seerate_link),
                    () -> {
                        // The intent is built from the dialog's context and started from the host
                        // activity.
                        Intent sendRatesIntent = new Intent(getDialog().getContext(), SendRatesActivity.class);
                        getActivity().startActivity(sendRatesIntent);
                        DialogHelper.popFromDialogQueueNew();
                    });
            tvPlanDesAdditional.setLinkTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccentBlue));
            TextView tvPlanDesShowMore = v.findViewById(R.id.tv_plan_details_show_more);
            // Switches the extra plan details between visible and gone and swaps the label between
            // show more and show less, reading both strings through Main.currentActivity.
            tvPlanDesShowMore.setOnClickListener(v -> {
                if (tvPlanDesAdditional.getVisibility() == View.VISIBLE) {
                    tvPlanDesAdditional.setVisibility(View.GONE);
                    tvPlanDesShowMore.setText(Main.currentActivity.getString(R.string.signup_upgrade_show_more));
                } else {
                    tvPlanDesAdditional.setVisibility(View.VISIBLE);
                    tvPlanDesShowMore.setText(Main.currentActivity.getString(R.string.signup_upgrade_show_less));
                }
            });
            TextView tvFaq = v.findViewById(R.id.tv_faq);
            ClickSpan.clickify(tvFaq, getResources().getString(R.string.rosca_features_see_faq),
                    () -> {
                        // The FAQ intent is built from Main.currentActivity but started from this
                        // fragment's activity, then the queue is popped without a dismiss.
                        Intent faqIntent = new Intent(Main.currentActivity, FaqActivity.class);
                        getActivity().startActivity(faqIntent);
                        DialogHelper.popFromDialogQueueNew();
                    });
            tvFaq.setLinkTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        }

        // dismiss listener for top right x close button
        ImageButton dismissButton = v.findViewById(R.id.ib_status_dismissButton);
        // Each control below is optional because the layouts differ; a null lookup means the
        // current type's layout lacks it, and the wiring is skipped.
        if (dismissButton != null) {
            dismissButton.setOnClickListener(v -> {
                                DialogHelper.popFromDialogQueueNew();
                                dismiss();
                            }
            );
        }

        // dismiss button, for general dismiss button like Ok
        View.OnClickListener dismissListener = v -> {

            DialogHelper.popFromDialogQueueNew();

            dismiss();
        };
        Button bDismissButton = v.findViewById(R.id.b_status_dismissButton);
        if (bDismissButton != null) {
            bDismissButton.setOnClickListener(dismissListener);
        }


        // nothanks clicked (for skip upgrade)
        TextView tvnothanks = v.findViewById(R.id.tv_no_thanks);
        if (tvnothanks != null) {
            tvnothanks.setOnClickListener(v -> {
                DialogHelper.popFromDialogQueueNew();
                dismiss();
            });
        }


        //
        // update textview for plandetail fax number
        //
        final TextView tvPlanDetailsFaxnumber = v.findViewById(R.id.tv_plan_details_fax_number);
        if (tvPlanDetailsFaxnumber != null) {
            // The layout text holds a %FAX_NUMBER% placeholder, which is replaced with the
            // formatted upgraded fax number; text without the placeholder is left unchanged.
            String s = tvPlanDetailsFaxnumber.getText().toString();
            String faxnumber;
            faxnumber = Main.getUpgradedEfaxNumber();
            s = s.replace("%FAX_NUMBER%", StringUtils.formatPhoneNumber(faxnumber));
            tvPlanDetailsFaxnumber.setText(s);
        }


        //
        // updateview for cs number
        //
        final TextView cs_number = v.findViewById(R.id.tv_cs_number);
        if (cs_number != null) {
            // The customer service and telesales placeholders sit in the same text view and are
            // replaced one after the other.
            String s = cs_number.getText().toString();
            String csnumber;
            csnumber = Main.getDefaultCsNumber();
            s = s.replace("%CS_NUMBER%", StringUtils.formatPhoneNumber(csnumber));

            csnumber = Main.getDefaultTsNumber();
            // The csnumber variable is reused for the telesales number after the first replacement
            // is done.
            s = s.replace("%TELESALES_NUMBER%", StringUtils.formatPhoneNumber(csnumber));

            cs_number.setText(s);
        }


        //
        //  email address
        //
        final TextView tvEmailsupportaddress = v.findViewById(R.id.tv_email_support);
        if (tvEmailsupportaddress != null) {
            String s = tvEmailsupportaddress.getText().toString();
            // The support address comes from a string resource.
            s = s.replace("%EMAIL_ADDRESS%", getString(R.string.status_dialog_support_email));
            tvEmailsupportaddress.setText(s);
        }


        //
        // callCSListener button
        //
        Button bCallCS = v.findViewById(R.id.btn_call_cs);
        // From here on, buttons run the matching static listener from DialogListeners when one is
        // set and then dismiss without popping the dialog queue; the invalid-card button differs
        // and pops the queue instead.
        if (bCallCS != null) {
            bCallCS.setOnClickListener(v -> {
                        // The listener receives the clicked button as its view.
                        if (DialogListeners.callCSListener != null)
                            DialogListeners.callCSListener.onClick(v);
                        // dismiss() runs whether or not a listener was set.
                        dismiss();
                    }
            );
        }


        //
        // changenumber button
        //
        Button bChangeNumber = v.findViewById(R.id.btn_change_number);
        if (bChangeNumber != null) {
            bChangeNumber.setOnClickListener(v -> {
                        if (DialogListeners.changeNumberListener != null)
                            DialogListeners.changeNumberListener.onClick(v);
                        dismiss();
                    }
            );
        }


        //
        // upgrade button
        //
        Button bUpgrade = v.findViewById(R.id.btn_upgrade);
        if (bUpgrade != null) {
            // The upgrade and paid signup buttons both call upgradeFunnelListener.
            bUpgrade.setOnClickListener(v -> {
                        if (DialogListeners.upgradeFunnelListener != null)
                            DialogListeners.upgradeFunnelListener.onClick(v);
                        dismiss();
                    }
            );
        }


        //
        // paid signup button
        //
        Button bPaidUerSingup = v.findViewById(R.id.btn_paid_signup);
        if (bPaidUerSingup != null) {
            bPaidUerSingup.setOnClickListener(v -> {
                        if (DialogListeners.upgradeFunnelListener != null)
                            DialogListeners.upgradeFunnelListener.onClick(v);
                        dismiss();
                    }
            );
        }


        //
        // credit card invalid button
        //
        Button bCredit_Invalid = v.findViewById(R.id.btn_credit_invalid);
        if (bCredit_Invalid != null) {
            // Unlike the neighbouring buttons, this one calls no listener and only pops the queue
            // before dismissing.
            bCredit_Invalid.setOnClickListener(v -> {
                        DialogHelper.popFromDialogQueueNew();
                        dismiss();
                    }
            );
        }
        //
        // changeEmail button
        //
        Button bChangeEmail = v.findViewById(R.id.btn_changeEmail);
        if (bChangeEmail != null) {
            bChangeEmail.setOnClickListener(v -> {
                        if (DialogListeners.changeEmailListener != null)
                            DialogListeners.changeEmailListener.onClick(v);
                        dismiss();
                    }
            );
        }


        //
        // signInListener
        //
        Button bSignIn = v.findViewById(R.id.btn_login);
        if (bSignIn != null) {
            bSignIn.setOnClickListener(v -> {
                        // The sign-in, send-fax and email-support buttons each follow the same
                        // pattern: run the listener if set, then dismiss.
                        if (DialogListeners.signInListener != null)
                            DialogListeners.signInListener.onClick(v);
                        dismiss();
                    }
            );
        }


        //
        // goToSendAFaxListener button
        //
        Button bGoToSendAFax = v.findViewById(R.id.btn_send_a_fax);
        if (bGoToSendAFax != null) {
            bGoToSendAFax.setOnClickListener(v -> {
                        if (DialogListeners.goToSendAFaxListener != null)
                            DialogListeners.goToSendAFaxListener.onClick(v);
                        dismiss();
                    }
            );
        }


        //
        // emailSupportListener button
        //
        Button bEmailSupport = v.findViewById(R.id.btn_email_support);
        if (bEmailSupport != null) {
            bEmailSupport.setOnClickListener(v -> {
                        if (DialogListeners.emailSupportListener != null)
                            DialogListeners.emailSupportListener.onClick(v);
                        dismiss();
                    }
            );
        }


        //
        // marketingEmailOptIn
        //
        Button bAccept = v.findViewById(R.id.btn_accept);
        if (bAccept != null) {
            // Accept and decline call the opt-in and opt-out listeners, for the marketing layouts
            // of types 19 and 18.
            bAccept.setOnClickListener(v -> {
                        if (DialogListeners.marketingEmailOptIn != null)
                            DialogListeners.marketingEmailOptIn.onClick(v);
                        dismiss();
                    }
            );
        }

        //
        // marketingEmailOptOut
        //
        Button bDecline = v.findViewById(R.id.btn_decline);
        if (bDecline != null) {
            // An anonymous class in place of a lambda, with the same behaviour as the other
            // listener buttons.
            bDecline.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (DialogListeners.marketingEmailOptOut != null)
                        DialogListeners.marketingEmailOptOut.onClick(v);
                    dismiss();
                }
            });
        }

        // The returned view becomes the dialog's content, styled by the theme set in onCreate.
        return v;
    }

}
