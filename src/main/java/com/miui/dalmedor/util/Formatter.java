package com.miui.dalmedor.util;

import android.text.Editable;

/**
 * Formats an input text in place: {@link #clean} drops what the input doesn't take,
 * {@link #format} puts the separators in, {@link #isValid} checks a cleaned input.
 */
public abstract class Formatter {
    protected static final char SEPARATOR = ' ';

    public abstract void format(Editable editable);

    public abstract boolean isValid(String input);

    /** Digits only, unless a formatter says otherwise. */
    public boolean isValidCharacter(char c) {
        return Character.isDigit(c);
    }

    public boolean isSeparator(char c) {
        return c == SEPARATOR;
    }

    /**
     * Deletes every character the input doesn't take, separators included.
     */
    public void clean(Editable editable) {
        for (int i = 0; i < editable.length(); ) {
            if (isValidCharacter(editable.charAt(i))) {
                i++;
            } else {
                editable.delete(i, i + 1);
            }
        }
    }

    /**
     * The text without separators and characters the input doesn't take.
     */
    public String clean(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!isSeparator(c) && isValidCharacter(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Masks what should not be shown; nothing, unless a formatter says otherwise.
     */
    public void cover(Editable editable) {
    }
}
