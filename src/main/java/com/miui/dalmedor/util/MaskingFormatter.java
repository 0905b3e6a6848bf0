/*
 * Masks every character except the first and last with '*', as in "abcd" to "a**d" and "abc" to
 * "a*c". Two-character input keeps only the first, as in "ab" to "a*". Any input is valid, but '*'
 * itself is not an allowed character.
 */
package com.miui.dalmedor.util;

import android.text.Editable;

public class MaskingFormatter extends InputFormatter {
    @Override
    public void formatEditable(Editable editable) {
        // Two characters have no middle, so the last one is masked instead. One character or empty
        // input is left unchanged.
        if (editable.length() == 2) {
            editable.replace(1, 2, Character.toString('*'));
        } else if (editable.length() > 2) {
            for (int i = 1; i < editable.length() - 1; i++) {
                editable.replace(i, i + 1, Character.toString('*'));
            }
        }
    }

    @Override
    public boolean isValidInput(String s) {
        return true;
    }

    @Override
    public boolean isAllowedChar(char c) {
        return '*' != c;
    }
}
