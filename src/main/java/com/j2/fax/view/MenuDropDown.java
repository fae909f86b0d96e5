package com.j2.fax.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.j2.fax.struct.KeyValueDrawableTrio;

/**
 * A read-only drop-down menu: a click opens the whole list of its adapter, and the chosen item's
 * value is shown as the text. The chosen item is kept so callers can read its key and value.
 */
public class MenuDropDown extends AppCompatAutoCompleteTextView {

    private int selectedPosition = -1;

    public MenuDropDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Not typed into: the text only ever shows the selected item.
        setKeyListener(null);
        setCursorVisible(false);
        setFocusable(false);
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (getAdapter() != null && getAdapter().getCount() > 0) {
            showDropDown();
        }
        return handled;
    }

    /**
     * Marks the adapter item at position as selected and shows its value.
     */
    public void selectItem(int position) {
        selectedPosition = position;
        KeyValueDrawableTrio item = (KeyValueDrawableTrio) getAdapter().getItem(position);
        // false: setting the text must not filter the list.
        setText(item.getValue(), false);
    }

    /**
     * @return the selected item, or null before anything was selected.
     */
    public KeyValueDrawableTrio getSelectedItem() {
        if (selectedPosition < 0) {
            return null;
        }
        return (KeyValueDrawableTrio) getAdapter().getItem(selectedPosition);
    }
}
