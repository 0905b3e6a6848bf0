/*
 * Shows the outcome of a card return from a ReturnCardResultInfo passed in the arguments: a
 * success or failure icon, a status text, the detail text, and either a complete button or a retry
 * and back pair. Every exit path (complete, retry, the back button and system back) sets RESULT_OK
 * with a ReturnCardResultButtonStatus under EXTRA_RETURN_CARD_RESULT_BUTTON_STATUS and then
 * finishes. The caller therefore tells the choices apart by that enum, not by the result code.
 * Arguments are read in doCreate, views are bound and filled in onViewCreated, and a screen event
 * with the outcome is logged in onActivityCreated.
 */
package com.miui.tsmclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.tsmclient.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.dalmedor.entity.ReturnCardResultInfo;

public class ReturnCardResultFragment extends BaseCardFragment {
    /**
     * Argument key for the ReturnCardResultInfo parcelable that drives the whole screen.
     */
    public static final String EXTRA_RETURN_CARD_RESULT = "return_card_result";
    /**
     * Result-intent key that carries which button closed the screen.
     */
    public static final String EXTRA_RETURN_CARD_RESULT_BUTTON_STATUS = "return_card_result_button_status";

    private ReturnCardResultInfo mReturnCardResultInfo;
    private ImageView mIcon;
    private TextView mStatus;
    private TextView mDescribe;
    private TextView mBtnComplete;
    private LinearLayout mReturnCardFailLayout;
    private TextView mBtnRetry;
    private TextView mBtnBack;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);

        // Without arguments mReturnCardResultInfo stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mReturnCardResultInfo = bundle.getParcelable(EXTRA_RETURN_CARD_RESULT);
        }
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.return_card_result_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        initView(view);
        initClickEvent();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SensorsAnalyticManager.SensorsParamsBuilder paramsBuilder = new SensorsAnalyticManager.SensorsParamsBuilder();
        // tsm_inconformity carries the detail text only for a failed return; a success or missing
        // info sends the literal "null".
        paramsBuilder.put("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                .put("tsm_inconformity", mReturnCardResultInfo == null || mReturnCardResultInfo.isReturnCardSuccess() ? "null" : mReturnCardResultInfo.getContentDetail())
                .put("tsm_screenName", "refundFinish");
        // Example: a failed result logs the fail string as tsm_refundResult next to its detail
        // text, a successful one logs the success string, and missing info logs "null".
        if (mReturnCardResultInfo == null) {
            paramsBuilder.put("tsm_refundResult", "null");
        } else if (mReturnCardResultInfo.isReturnCardSuccess()) {
            paramsBuilder.put("tsm_refundResult", getString(R.string.good_card_return_card_success));
        } else {
            paramsBuilder.put("tsm_refundResult", getString(R.string.good_card_return_card_fail));
        }
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", paramsBuilder);
    }

    @Override
    protected void onBackPressed() {
        Intent intent = new Intent();
        // System back reports RETURN, which is the same status the on-screen back button produces,
        // since that button calls this method.
        intent.putExtra(EXTRA_RETURN_CARD_RESULT_BUTTON_STATUS, ReturnCardResultButtonStatus.RETURN);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void initView(View view) {
        mIcon = view.findViewById(R.id.img_icon);
        mStatus = view.findViewById(R.id.txt_status);
        mDescribe = view.findViewById(R.id.txt_describe);
        mBtnComplete = view.findViewById(R.id.btn_complete);
        mReturnCardFailLayout = view.findViewById(R.id.layout_return_card_fail);
        mBtnBack = view.findViewById(R.id.btn_back);
        mBtnRetry = view.findViewById(R.id.btn_retry);
    }

    private void initClickEvent() {
        mBtnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_RETURN_CARD_RESULT_BUTTON_STATUS, ReturnCardResultButtonStatus.COMPLETE);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegating keeps the back button and system back producing identical results.
                onBackPressed();
            }
        });
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_RETURN_CARD_RESULT_BUTTON_STATUS, ReturnCardResultButtonStatus.RETRY);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // Precondition: mReturnCardResultInfo must have been supplied in the arguments, since it
        // is read here without a check.
        mIcon.setImageResource(mReturnCardResultInfo.isReturnCardSuccess() ? R.drawable.return_card_result_icon_success : R.drawable.return_card_result_icon_fail);
        mStatus.setText(mReturnCardResultInfo.isReturnCardSuccess() ? R.string.good_card_return_card_success : R.string.good_card_return_card_fail);
        mDescribe.setText(mReturnCardResultInfo.getContentDetail());
        // These two settings are complementary, so exactly one of them is visible: success shows
        // only complete, while failure hides it and shows the retry and back layout.
        mBtnComplete.setVisibility(mReturnCardResultInfo.isReturnCardSuccess() ? View.VISIBLE : View.GONE);
        mReturnCardFailLayout.setVisibility(mReturnCardResultInfo.isReturnCardSuccess() ? View.GONE : View.VISIBLE);
    }

    /**
     * Identifies the button that closed the result screen; being an enum, it travels in the result
     * intent as a Serializable extra.
     */
    public enum ReturnCardResultButtonStatus {
        COMPLETE,
        RETURN,
        RETRY
    }
}
