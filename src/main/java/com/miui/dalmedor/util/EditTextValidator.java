package com.miui.dalmedor.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

/** Checks that a field is filled in; when it is empty (or only spaces) the tip is shown as a toast. */
public class EditTextValidator {
    private final Context context;

    public EditTextValidator(Context context) {
        this.context = context;
    }

    public boolean validate(EditText editText, String emptyTip) {
        CharSequence text = editText == null ? null : editText.getText();
        if (text == null || TextUtils.isEmpty(text.toString().trim())) {
            if (context != null && !TextUtils.isEmpty(emptyTip)) {
                Toast.makeText(context, emptyTip, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        return true;
    }
}
