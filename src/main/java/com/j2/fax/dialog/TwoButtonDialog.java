package com.j2.fax.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.j2.fax.R;

/**
 * A dialog with an info label, a content line and two buttons: the left one (for example "Edit")
 * and the right one (for example "Confirm"), each with its text and click listener.
 */
public class TwoButtonDialog extends Dialog {

    public TwoButtonDialog(Context context, String infoLabel, String content) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.two_button_dialog);
        ((TextView) findViewById(R.id.tv_two_button_dialog_info)).setText(infoLabel);
        ((TextView) findViewById(R.id.tv_two_button_dialog_content)).setText(content);
    }

    public void setLeftButton(String text, View.OnClickListener listener) {
        setButton(R.id.btn_two_button_dialog_left, text, listener);
    }

    public void setRightButton(String text, View.OnClickListener listener) {
        setButton(R.id.btn_two_button_dialog_right, text, listener);
    }

    private void setButton(int buttonId, String text, View.OnClickListener listener) {
        Button button = findViewById(buttonId);
        button.setText(text);
        button.setOnClickListener(listener);
    }
}
