/*
 * Controls how far the sender runs after one APDU. It shows the command hex, a radio group that
 * chooses the next pause point, a number field, and buttons to continue or open the list.
 * selectedStep holds the index of the next APDU to pause on, or -1 to stop; the next button
 * reports it under "next_intercept_step", and the show button reports "show_apdu_list_view".
 * ApduAsserter stores that value as interceptStep, so it pauses again at the first APDU whose
 * index is at least this value.
 */
package com.miui.tsmclient.apduassert;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.miui.tsmclient.R;
import com.miui.dalmedor.util.AppEnvironment;

import java.util.HashMap;

public class ApduOperationLayout extends LinearLayout {

    /**
     * currentStep is the index of the APDU now waiting. selectedStep stays -1 until setStepRange
     * replaces it.
     */
    private int currentStep = 0;
    private int selectedStep = -1;

    private int totalSteps;

    private TextView apduContentView;
    private RadioGroup operationGroup;
    private Button showButton;
    private LinearLayout inputLayout;
    private EditText inputNumber;
    private TextView errorText;
    private Button nextButton;

    public ApduOperationLayout(Context context) {
        this(context,null);
    }

    public ApduOperationLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ApduOperationLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        final LayoutInflater inflater = LayoutInflater.from(AppEnvironment.getContext());
        final View view = inflater.inflate(R.layout.instruction_assert_mode_one,
                this);

        apduContentView = view.findViewById(R.id.apdu_content);
        operationGroup = view.findViewById(R.id.radio_group_operation);
        inputLayout = view.findViewById(R.id.input_ll);

        operationGroup.setOnCheckedChangeListener((group, checkedId) -> onOperationChecked(group,checkedId));
        showButton = view.findViewById(R.id.show);

        errorText = view.findViewById(R.id.error_text);
        inputNumber = view.findViewById(R.id.input_number);
        inputNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Hides any error while typing; afterTextChanged shows it again if the number is
                // out of range.
                errorText.setVisibility(GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: with currentStep 2 and totalSteps 5, values 3 to 5 are accepted, while
                // 7 shows the error with bounds 3 and 5. Out-of-range or cleared input keeps the
                // previous selectedStep.
                if (!TextUtils.isEmpty(s)){
                    int i = Integer.parseInt(s.toString());
                    int error = currentStep + 1;
                    if (i <= totalSteps && i >= error) {
                        errorText.setVisibility(GONE);
                        selectedStep = Integer.parseInt(s.toString());
                    } else {
                        errorText.setVisibility(VISIBLE);
                        errorText.setText(AppEnvironment
                                .getContext().getString(
                                R.string
                                        .assert_instruction_mode_one_option_number_input_error_tip,
                                error, totalSteps));
                    }
                }
            }
        });
        nextButton = view.findViewById(R.id.next);

    }

    /**
     * "one" pauses on the next APDU. "number" waits for typed input. "stop" gives -1, which makes
     * the asserter abort. Any other choice gives totalSteps, which no index in the list reaches,
     * so the remaining APDUs run without a dialog.
     */
    private void onOperationChecked(RadioGroup group, int checkedId) {
        if (checkedId == R.id.one) {
            inputLayout.setVisibility(GONE);
            selectedStep = currentStep + 1;
        } else if (checkedId == R.id.number) {
            inputLayout.setVisibility(VISIBLE);
        } else if ( checkedId == R.id.stop) {
            inputLayout.setVisibility(GONE);
            selectedStep = -1;
        } else {
            inputLayout.setVisibility(GONE);
            selectedStep = totalSteps;
        }
    }

    private void onNextClicked(ApduDialogHelper.ApduCallback listener,View view) {
        HashMap<String, Object> result = new HashMap<>();
        // The value is boxed as an Integer, and ApduAsserter casts it back to int.
        result.put("next_intercept_step",selectedStep);
        listener.onResult(result);
    }

    /**
     * Resets selectedStep to totalSteps, so pressing next without a choice runs the rest of the
     * list without pausing. Call this before the user interacts with the view.
     */
    public void setStepRange(int currentStep,int totalSteps) {
        this.currentStep = currentStep;
        this.totalSteps = totalSteps;
        this.selectedStep = totalSteps;
    }

    public void setConfirmOnClickListener(ApduDialogHelper.ApduCallback callback) {
        if (nextButton != null) {
            nextButton.setOnClickListener(V -> onNextClicked(callback,V));
        }
    }

    public void setNextApduContent(String apdu) {
        if (apduContentView != null) {
            apduContentView.setText(apdu);
        }
    }

    public void setShowButtonListener(ApduDialogHelper.ApduCallback callback) {
        if (showButton != null) {
            showButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("show_apdu_list_view",true);
                    callback.onResult(result);
                }
            });
        }
    }

}
