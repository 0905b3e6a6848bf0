package com.miui.tsmclient.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.miui.tsmclient.R;

/**
 * Tells the user what to do when the verification SMS does not arrive; shown over the SMS page.
 */
public class ValidateSmsHintFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView hint = new TextView(inflater.getContext());
        hint.setText(R.string.validate_sms_hint_content);
        int padding = getResources().getDimensionPixelSize(R.dimen.up_keyboard_padding) * 3;
        hint.setPadding(padding, padding, padding, padding);
        return hint;
    }
}
