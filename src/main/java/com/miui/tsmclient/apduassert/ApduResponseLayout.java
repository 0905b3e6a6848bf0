/*
 * Asks whether a response is accepted, showing either a push section or a pull (query) section as
 * chosen by setVisible. On confirm, onConfirmClicked puts a "query" and/or "push" boolean for each
 * visible section, true only when that section's yes button is checked, and passes the map to the
 * callback. ApduAsserter's response callback turns a false value into an abort.
 */
package com.miui.tsmclient.apduassert;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.Nullable;

import com.miui.tsmclient.R;
import com.miui.dalmedor.util.AppEnvironment;

import java.util.HashMap;

public class ApduResponseLayout extends LinearLayout {

    private LinearLayout pushLayout;
    private LinearLayout pullLayout;
    private Button confirmButton;

    public ApduResponseLayout(Context context) {
        this(context, null);
    }

    public ApduResponseLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ApduResponseLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        final LayoutInflater inflater = LayoutInflater.from(AppEnvironment.getContext());
        final View view = inflater.inflate(R.layout.instruction_assert_mode_two,
                this);
        confirmButton = view.findViewById(R.id.confirm);
        pullLayout = view.findViewById(R.id.pull_ll);
        pushLayout = view.findViewById(R.id.push_ll);
    }

    private void onConfirmClicked(ApduDialogHelper.ApduCallback listener, View view) {
        HashMap<String, Object> result = new HashMap<>();
        // If neither section is visible the map stays empty, and the asserter's callback then just
        // resumes.
        if (pullLayout.getVisibility() == VISIBLE) {
            RadioButton queryYes = pullLayout.findViewById(R.id.yes_query);
            // Any state other than yes being checked, including no selection at all, reports
            // false.
            if (queryYes.isChecked()) {
                result.put("query",true);
            } else {
                result.put("query",false);
            }
        }

        if (pushLayout.getVisibility() == VISIBLE) {
            RadioButton pushYes = pushLayout.findViewById(R.id.yes_push);
            if (pushYes.isChecked()) {
                result.put("push",true);
            } else {
                result.put("push",false);
            }
        }

        listener.onResult(result);
    }

    public void setConfirmOnClickListener(ApduDialogHelper.ApduCallback callback) {
        if (confirmButton != null) {
            confirmButton.setOnClickListener(V -> onConfirmClicked(callback,V));
        }
    }

    /**
     * true shows the query section, which ApduAsserter uses for step 3. false shows the push
     * section, used for step 2.
     */
    public void setVisible(boolean pull) {
        if (pull) {
            pushLayout.setVisibility(GONE);
            pullLayout.setVisibility(VISIBLE);
        } else {
            pushLayout.setVisibility(VISIBLE);
            pullLayout.setVisibility(GONE);
        }
    }
}
