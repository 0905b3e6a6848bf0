/*
 * Lists phone number strings; each row is inflated from phone_number_item and shows its string in
 * a digit-font text view.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.ArrayAdapter;

public class PhoneNumberListAdapter extends ArrayAdapter<String> {
    public PhoneNumberListAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, String item, ViewGroup parent) {
        // attachToRoot is false, so the row takes layout params from the parent without being
        // added to it here.
        return LayoutInflater.from(context).inflate(R.layout.phone_number_item, parent, false);
    }

    @Override
    public void bindData(View view, int position, String item) {
        MiuiDigitFontTextView textView = view.findViewById(R.id.phone_num);
        textView.setText(item);
    }
}
