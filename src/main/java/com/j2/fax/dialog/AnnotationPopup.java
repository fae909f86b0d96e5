/*
 * Shows a prompt with a text box and returns the entered text to the caller. onCreate inflates the
 * layout, then looks up the views, then attaches the listeners. The submit button, the keyboard's
 * GO action and the Enter key all lead to submitAnnotation. It sends the text back under
 * TEXT_ANNOTATION with RESULT_OK, while cancel just finishes.
 */
package com.j2.fax.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.j2.fax.R;

public class AnnotationPopup extends Activity {
    /**
     * Extra key under which submitAnnotation puts the entered text on the result intent.
     */
    public static final String TEXT_ANNOTATION = "TEXT_ANNOTATION";

    private TextView annotationInfoTextView;
    private EditText annotationEditText;
    private Button submitButton;
    private Button cancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_annotation_popup);
        // initFields must run before initListeners because the listeners are set on the views it
        // looks up; in the other order those fields would still be null.
        initFields();
        initListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initFields() {
        annotationInfoTextView = (TextView) findViewById(R.id.enter_annotation_display_info);
        annotationEditText = (EditText) findViewById(R.id.enter_annotation_input);
        submitButton = (Button) findViewById(R.id.enter_annotation_submit_button);
        cancelButton = (Button) findViewById(R.id.enter_annotation_cancel_button);

        annotationInfoTextView.setText(R.string.enter_annotation_info_text);
    }

    private void initListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAnnotation();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the Activity's default result,
                // RESULT_CANCELED, so the caller gets no annotation.
                finish();
            }
        });

        annotationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean toReturn = false; // Do not hide keyboard if return TRUE

                // Only the GO action submits; any other action returns false so the default editor
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    toReturn = true;
                    submitAnnotation();
                }
                return toReturn;
            }
        });

        annotationEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean toReturn = false;

                // If enter/return button, submit
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Returning true consumes the Enter key so it is not passed on to the
                    // EditText.
                    toReturn = true;
                    submitAnnotation();
                }
                return toReturn;
            }
        });
    }

    private void submitAnnotation() {
        // Hide software keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(annotationEditText.getWindowToken(), 0);

        // The launching intent is reused as the result, so its existing extras go back to the
        // caller along with the text.
        Intent intent = getIntent();
        intent.putExtra(TEXT_ANNOTATION, annotationEditText.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }
}
