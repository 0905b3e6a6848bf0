/*
 * Result screen for returning a card. bindResult shows a success or failure icon and status, the
 * detail text, and either the complete button or the back/retry pair. Each way out, the system
 * back press included, finishes the activity with RESULT_OK and a
 * "return_card_result_button_status" extra, so the caller tells choices apart by that
 * ReturnButtonStatus and not by the result code. The result is read from the arguments in
 * onPostCreate and used by bindResult, so it must be set before the view is created.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ReturnCardResultInfo;
import com.miui.dalmedor.util.ViewUtils;

import tracking.OneTrackHelper;

public class ReturnCardResultFragment extends BaseCardFragment {
    private ImageView resultIcon;
    private TextView statusText;
    private TextView describeText;
    private View completeButton;
    private LinearLayout failLayout;
    private View backButton;
    private View retryButton;
    private ReturnCardResultInfo result;


    /**
     * Sent back as the status extra. COMPLETE and RETRY come from their buttons, and RETURN comes
     * from the back button or the back press.
     */
    public enum ReturnButtonStatus {
        COMPLETE,
        RETURN,
        RETRY
    }

    private void bindResult() {
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("return_card_result_button_status", ReturnButtonStatus.COMPLETE);
                setResult2(Activity.RESULT_OK, intent);
                finishActivity();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegating gives the on-screen back button the same RETURN result as the system
                // back key.
                onBackPressed();
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("return_card_result_button_status", ReturnButtonStatus.RETRY);
                setResult2(Activity.RESULT_OK, intent);
                finishActivity();
            }
        });

        // The outcome picks the icon and status string, and shows only one of the complete button
        // and the fail layout.
        resultIcon.setImageResource(result.isReturnCardSuccess() ? R.drawable.paynext_result_icon_success : R.drawable.paynext_result_icon_fail);
        statusText.setText(result.isReturnCardSuccess() ? R.string.good_card_return_card_success : R.string.good_card_return_card_fail);
        describeText.setText(result.getContentDetail());
        completeButton.setVisibility(result.isReturnCardSuccess() ? View.VISIBLE : View.GONE);
        failLayout.setVisibility(result.isReturnCardSuccess() ? View.GONE : View.VISIBLE);
    }


    private void initViews(View view) {
        resultIcon = (ImageView) view.findViewById(R.id.img_icon);
        statusText = (TextView) view.findViewById(R.id.txt_status);
        describeText = (TextView) view.findViewById(R.id.txt_describe);
        completeButton = view.findViewById(R.id.btn_complete);
        failLayout = (LinearLayout) view.findViewById(R.id.layout_return_card_fail);
        backButton = view.findViewById(R.id.btn_back);
        retryButton = view.findViewById(R.id.btn_retry);
    }

    @Override
    public boolean onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("return_card_result_button_status", ReturnButtonStatus.RETURN);
        setResult2(Activity.RESULT_OK, intent);
        finishActivity();
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Views must be looked up before bindResult, which sets their listeners and content.
        bindResult();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments result stays null, and bindResult needs it set.
            result = (ReturnCardResultInfo) arguments.getParcelable("return_card_result");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.return_card_result_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        OneTrackHelper.EventParams paramBuilder = new OneTrackHelper.EventParams();
        // A missing card or result is logged as the string "null". The mismatch detail is sent
        // only for a failed return.
        paramBuilder.putParam("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                .putParam("tsm_inconformity", result == null || result.isReturnCardSuccess() ? "null" : result.getContentDetail())
                .putParam("tsm_screenName", "refundFinish");
        // The refund result is sent as the localized success or failure string, so its value
        // depends on the device language.
        if (result == null) {
            paramBuilder.putParam("tsm_refundResult", "null");
        } else if (result.isReturnCardSuccess()) {
            paramBuilder.putParam("tsm_refundResult", getString(R.string.good_card_return_card_success));
        } else {
            paramBuilder.putParam("tsm_refundResult", getString(R.string.good_card_return_card_fail));
        }
        OneTrackHelper.track("tsm_dalmeDorFragment", paramBuilder);
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();

        // The fragment's view must already exist, since getView() is used without a null check.
        View parent = getView();
        View contentView = parent.findViewById(R.id.container);
        // The same dimension pads left and right, and vertical padding is set to 0.
        contentView.setPadding(getResources().getDimensionPixelSize(R.dimen.good_card_return_card_padding_left_30),
                0, getResources().getDimensionPixelSize(R.dimen.good_card_return_card_padding_left_30), 0);

        // Only the group that bindResult made visible gets margins, so this relies on bindResult
        // having run.
        if (completeButton.getVisibility() == View.VISIBLE) {
            ViewUtils.setMarginHorizontal(completeButton, R.dimen.button_common_horizontal_margin);
        }
        if (failLayout.getVisibility() == View.VISIBLE) {
            ViewUtils.setMarginHorizontal(backButton, R.dimen.button_common_horizontal_margin);
            ViewUtils.setMarginHorizontal(retryButton, R.dimen.button_common_horizontal_margin);
        }
    }
}
