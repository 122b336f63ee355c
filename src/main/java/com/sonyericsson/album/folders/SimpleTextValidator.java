package com.sonyericsson.album.folders;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches a text field and validates its text each time it has changed.
 */
public abstract class SimpleTextValidator implements TextWatcher {

    /**
     * Validates the current text of the field.
     *
     * @param input the text of the field
     */
    public abstract void validateInput(String input);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only the finished change is validated, in afterTextChanged.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the finished change is validated, in afterTextChanged.
    }

    @Override
    public void afterTextChanged(Editable s) {
        validateInput(s.toString());
    }
}
