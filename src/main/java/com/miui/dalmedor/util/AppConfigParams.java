/*
 * Formats an attached EditText as the user types. A TextWatcher passes each edit to the subclass's
 * formatEditable, then sets the content description to the text stripped down to allowed
 * characters, which are digits by default. Deleting a separator is undone by reinserting it, and a
 * flag keeps the watcher from reacting to its own edits. attachTo must run before any edits are
 * watched. formatString applies the stripping step to a plain string, and formatSafely applies
 * formatEditable to one.
 */
package com.miui.dalmedor.util;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.widget.EditText;

public abstract class AppConfigParams {

    protected EditText editText;

    private TextWatcher watcher = new FormatWatcher();

    /**
     * Char code 32, a space; subclasses may assign another character.
     */
    protected char separator = 32;
    
    class FormatWatcher implements TextWatcher {
        
        /**
         * True while formatEditable runs, so the callbacks fired by its own changes return at
         * once.
         */
        private boolean formatting = false;
        
        private boolean pendingInsert;
        private int insertPosition;

        private boolean containsSeparator(CharSequence s, int start, int count) {
            for (int i = start; i < start + count; i++) {
                char item = s.charAt(i);
                if (isSeparator(item)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Restores a deleted separator and puts the cursor before it. Backspacing the space in
            // "1234 5678" gives start 4, so a space is reinserted at 4 and the cursor is set to 4.
            // Formatting is skipped on this pass.
            if (pendingInsert) {
                pendingInsert = false;
                editText.getEditableText().insert(insertPosition, Character.toString(getSeparator()));
                editText.setSelection(insertPosition);
                return;
            }

            if (formatting) {
                return;
            }

            formatting = true;

            formatEditable(s);
            formatAndDescribe(s);

            formatting = false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (formatting) {
                return;
            }

            // Only removals or replacements (count > 0) can delete a separator; plain insertions
            // arrive with count 0.
            if (count > 0 && containsSeparator(s, start, count)) {
                pendingInsert = true;
                insertPosition = start;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    public char getSeparator() {
        return separator;
    }

    public boolean isSeparator(char item) {
        return separator == item;
    }

    public void attachTo(EditText edit) {
        editText = edit;
        // Removing first means a repeated attachTo on the same view never registers the watcher
        // twice.
        editText.removeTextChangedListener(watcher);
        editText.addTextChangedListener(watcher);
    }

    public boolean isAllowedChar(char item) {
        return Character.isDigit(item);
    }
    
    private void formatAndDescribe(Editable s) {
        SpannableStringBuilder text = new SpannableStringBuilder(s);

        removeInvalidChars(text);

        setDescription(text.toString());
    }
    
    public String formatString(String s) {
        SpannableStringBuilder text = new SpannableStringBuilder(s);
        removeInvalidChars(text);
        return text.toString();
    }

    public abstract boolean isValidInput(String input);

    protected void setDescription(String description) {
        if (editText != null) {
            editText.setContentDescription(description);
        }
    }

    protected void removeInvalidChars(Editable s) {
        int i = 0;
        // i stays put after a delete because the next character shifts into that index, so "1 2a3"
        // becomes "123".
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (!isAllowedChar(ch)) {
                s.delete(i, i + 1);
                continue;
            }
            i++;
        }
    }

    public String formatSafely(String s) {
        if (s != null) {
            SpannableStringBuilder text = new SpannableStringBuilder(s);
            formatEditable(text);
            return text.toString();
        }
        return "";
    }

    public abstract void formatEditable(Editable s);

    public void detach() {
        if (editText != null) {
            editText.removeTextChangedListener(watcher);
        }
        editText = null;
    }

}
