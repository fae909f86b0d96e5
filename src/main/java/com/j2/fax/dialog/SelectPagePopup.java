/*
 * Asks for a page number. The caller's current and total page counts, each defaulting to 1, fill
 * the prompt. Submit returns the page number itself as the activity result code after checking it
 * lies from 1 to the total. Cancel finishes without setting a result.
 */
package com.j2.fax.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.j2.fax.R;
import com.j2.fax.helper.ToastHelper;

public class SelectPagePopup extends Activity {
	
	private TextView selectPageInfoText;
	private EditText selectPageEntryField;
	private Button submitButton, cancelButton;

	private String infoTextString;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_page_dialog);
		initFields();
		initListeners();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void initFields() {
		selectPageInfoText = (TextView) findViewById(R.id.select_page_display_text);
		selectPageEntryField = (EditText) findViewById(R.id.select_page_input);
		// Only a numeric keyboard, so the text can still be empty and must be validated.
		selectPageEntryField.setInputType(InputType.TYPE_CLASS_NUMBER);
		submitButton = (Button) findViewById(R.id.select_page_submit_button);
		cancelButton = (Button) findViewById(R.id.select_page_cancel_button);
		
		// With current 2 and total 5 the placeholders become "2" and "5".
		infoTextString = getResources().getString(R.string.select_page_info_text)
				.replace("%CUR_PAGE%",
						Integer.toString(getIntent().getIntExtra("newScreenPushedOnFaxViewerCurrentPage", 1))
						).replace("%TOTAL_PAGES%", Integer.toString(getIntent().getIntExtra("newScreenPushedOnFaxViewerTotalPages", 1)));
		
		selectPageInfoText.setText(infoTextString);
	}
	
	private void initListeners() {
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (validateInputs()) {
					// Cancel sets no result, so the caller gets RESULT_CANCELED (0), which no
					// valid page uses.
					setResult(Integer.parseInt(selectPageEntryField.getText().toString()));
                    finish();
				} else {
					ToastHelper.toastAlert(R.string.toast_view_fax_page_invalid_entry).show();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	private boolean validateInputs() {
		boolean valid = true;
		try {
			int pageNum = Integer.parseInt(selectPageEntryField.getText().toString());
			// With total 5, "3" passes, while "0", "6", empty text or a number too large for an
			// int fail.
			if (pageNum <= 0 || pageNum > getIntent().getIntExtra("newScreenPushedOnFaxViewerTotalPages", 1)) {
				valid = false;
			} 
		} catch (NumberFormatException e) {
			valid = false;
		}	
		return valid;
	}
}
