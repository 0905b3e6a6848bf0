package com.miui.dalmedor.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats what the user types into an input field as it changes: drops the characters the field
 * doesn't take, puts the separators in, and gives the field a content description to read out.
 * It can also format a text without a field.
 */
public abstract class InputFormatter implements TextWatcher {
    protected char separator = ' ';
    protected EditText editText;
    private boolean formatting;

    /**
     * Formats the field's text now and whenever it changes.
     */
    public void attach(EditText target) {
        detach();
        editText = target;
        if (target != null) {
            target.addTextChangedListener(this);
            afterTextChanged(target.getText());
        }
    }

    public void detach() {
        if (editText != null) {
            editText.removeTextChangedListener(this);
            editText = null;
        }
    }

    public abstract void formatEditable(Editable s);

    public abstract boolean isValidInput(String input);

    /** Digits only, unless a formatter says otherwise. */
    public boolean isAllowedChar(char c) {
        return Character.isDigit(c);
    }

    public boolean isSeparator(char c) {
        return c == separator;
    }

    /**
     * Deletes every character the field doesn't take, separators included.
     */
    public void removeInvalidChars(Editable s) {
        for (int i = 0; i < s.length(); ) {
            if (isAllowedChar(s.charAt(i))) {
                i++;
            } else {
                s.delete(i, i + 1);
            }
        }
    }

    /**
     * The text without separators and characters the field doesn't take.
     */
    public String formatString(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!isSeparator(c) && isAllowedChar(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    protected void setDescription(String description) {
        if (editText != null) {
            editText.setContentDescription(description);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting || s == null) {
            return;
        }
        formatting = true;
        try {
            formatEditable(s);
            setDescription(formatString(s.toString()));
        } finally {
            formatting = false;
        }
    }
}
