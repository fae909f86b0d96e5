/*
 * Shows one FAQ answer taken from the host activity's intent. The title goes to the activity's
 * bar, and the description is shown with the customer-service number filled in. Text between
 * asterisk pairs is shown bold, and known phrases and the number get tap actions. Tapping a page
 * phrase opens it in WebViewContainer; tapping the number starts a phone call once the permission
 * check passes. viewVideoLink prefers an external app and falls back to the in-app web view.
 */
package com.j2.fax.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaqDetailsActivity;
import com.j2.fax.activity.WebViewContainer;
import com.j2.fax.util.PermissionUtil;
import com.j2.fax.view.ClickSpan;

public class FaqDetailsFragment extends Fragment {
	
	/**
	 * Intent extra keys; initFaqContent reads the title and description under these names.
	 */
	public static final String FAQ_DETAIL_TITLE = "FAQ Detail Title";

	public static final String FAQ_DETAIL_DESCRIPTION = "FAQ Detail Description";

	public static final String FAQ_DETAIL_SPECIAL_TEXT = "FAQ Detail Special Text";

	public static final int FAQ_DETAIL_NORMAL_TEXT = 0;

	public static final int FAQ_DETAIL_LINKIFY_TEXT = 1;

	public static final int FAQ_DETAIL_CLICKIFY_TEXT = 2;

	public static final int FAQ_DETAIL_CLICKIFY_TEXT_SIGN = 3;

	public static final int FAQ_DETAIL_CLICKIFY_TEXT_SEND = 4;

	public static final int FAQ_DETAIL_WITH_CS_NUMBER = 5;
	
	public static final int FAQ_DETAIL_WITH_LEARNMORE=6;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.faq_details, container, false);
		initFaqContent(view);
		return view;
	}

	private void initFaqContent(View view) {
		Intent intent = getActivity().getIntent();
		// The host must be a FaqDetailsActivity, or this cast throws ClassCastException.
		FaqDetailsActivity faqDetailsActivity = (FaqDetailsActivity) getActivity();
		faqDetailsActivity.setTitleAndHomeIconEnabled(intent.getStringExtra(FAQ_DETAIL_TITLE));
		// The intent must carry a description, since handleSpecialText calls replace on it without
		// a null check.
		String description = intent.getStringExtra(FAQ_DETAIL_DESCRIPTION);
		handleSpecialText(description, view);
	}

	private void handleSpecialText(String description, View rootView) {
		TextView textView = (TextView) rootView.findViewById(R.id.faq_details_text);
		String text1 = description.replace("%CS_NUMBER%", Main.getDefaultCsNumber());
		SpannableStringBuilder ssb = new SpannableStringBuilder(text1);
		// Text between a pair of '*' markers is shown bold and the markers are removed.
		int index = text1.indexOf("*");
		int totalRemove = 0;
		while (index >= 0) {
			StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);
			// sepindex2 is the closing marker of the pair, and index2 is the opening marker of the
			// next pair, or -1 when there is none.
			int sepindex2 = text1.indexOf("*", index+1);
			int index2 = sepindex2 < 0 ? -1 : text1.indexOf("*", sepindex2+1);
			// Positions come from the unchanged text1, but each finished pair removed two
			// characters from ssb, so the positions shift left by 2 per earlier pair. With "a *b*
			// c", the first pair has start 2 and sep 4, and the result is "a b c" with b bold.
			int start = index - totalRemove*2;
			int sep = sepindex2 - totalRemove*2;
			// An unpaired final asterisk has sep below zero, so it is left in the text.
			if(sep>=0) {
				ssb.setSpan(bold, start, sep, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				ssb.replace(start, start + 1, "");
				// Removing the opening marker moved the closing marker from sep to sep - 1.
				ssb.replace(sep - 1, sep, "");
			}
			totalRemove++;
			index=index2;
		}
		// The text is set before the clickify calls, so they work on the text shown after bold
		// processing.
		textView.setText(ssb);
		ClickSpan.clickify(textView, getString(R.string.faq_description_how_to_cancel_link), () -> {
			showContactUsWebContent(getResources().getString(R.string.title_contact_us), getString(R.string.clickified_contact_url));
		});
		ClickSpan.clickify(textView, getString(R.string.clickified_contact_url), () -> {
			showContactUsWebContent(getResources().getString(R.string.title_contact_us), getString(R.string.clickified_contact_url));
		});

		ClickSpan.clickify(textView, getString(R.string.clickified_login_url), () -> {
			showContactUsWebContent(getResources().getString(R.string.title_login), getString(R.string.clickified_login_url));
		});

		ClickSpan.clickify(textView, getString(R.string.clickified_login_url_1), () -> {
			showContactUsWebContent(getResources().getString(R.string.title_login), getString(R.string.clickified_login_url));
		});

		ClickSpan.clickify(textView, getString(R.string.clickified_login_url_2), () -> {
			showContactUsWebContent(getResources().getString(R.string.title_contact_us), getString(R.string.clickified_login_url_2));
		});

		// The number was inserted for %CS_NUMBER% above, so this action can attach to it.
		ClickSpan.clickify(textView, Main.getDefaultCsNumber(), () -> {
			if (PermissionUtil.checkPhonePermissionBeforeCall()) {
				PermissionUtil.CallPhoneNumber(Main.getDefaultCsNumber());
			}
		});

	}
	
	public static void showContactUsWebContent(String title, String contentUrl){
		Intent intent = new Intent(Main.currentActivity, WebViewContainer.class);

		if(!contentUrl.contains("http://") && !contentUrl.contains("https://")){
			contentUrl = "http://" + contentUrl;
		}
		intent.putExtra("url", contentUrl);
		intent.putExtra("pageTitle", title);
		intent.putExtra("is_logged_in", true);
		// Launches from Main.currentActivity, not the fragment, so this static method works
		// without a fragment instance.
		Main.currentActivity.startActivityForResult(intent, 122);
	}

	public void showWebView(String url) {
		Intent intent = new Intent(getActivity(), WebViewContainer.class);
		intent.putExtra("url", url);
		intent.putExtra("pageTitle", getActivity().getTitle());
		startActivityForResult(intent, 122);
	}

	public void viewVideoLink(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// If no installed app resolves ACTION_VIEW for the URL, the link opens in the in-app web
		// view instead.
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(intent);
		} else {
			showWebView(url);
		}
	}
}
