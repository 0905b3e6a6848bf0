/*
 * Shows the outcome of an in-app payment and reports it back to the caller through a
 * MiTsmResponseParcelable. The arguments carry the success flag, message, error code, transaction
 * data, pay result and response; onPostCreate reads them and tracks the finish event, and
 * createContentView binds the views and fills them in. On success it shows the amount, merchant
 * and any discount, and on failure an error title and message. The response is notified at most
 * once, from the retry button, which then finishes the task, or from onDestroy, because sendResult
 * clears it after use. A Handler given through setHandler receives a message when the result is
 * shown.
 */
package app.mimevo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ConfigurationHelper;
import com.miui.dalmedor.entity.InAppPayResult;
import com.miui.dalmedor.entity.InAppTransData;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ResourceUtils;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.tsmclientsdk.MiTsmResponseParcelable;

import java.math.BigDecimal;

import tracking.OneTrackHelper;

public class InAppResultFragment extends ProgressFragment implements ConfigurationHelper.ConfigurationChangeListener {

    private ImageView resultIcon;

    private TextView resultText;

    private TextView failedText;

    private View successLayout;

    private TextView amountText;

    private View discountLayout;

    private TextView discountAmountText;

    private TextView merchantNameText;

    private TextView merchantLabel;

    private Button retryButton;

    /**
     * Set from outside with setHandler; showResult sends through it, so it must be set before the
     * content view is created.
     */
    private Handler handler;

    private View rootView;
    private InAppTransData transData;
    private boolean paySuccess;
    private String resultMsg;
    /**
     * Nulled after the first notification, so a later sendResult does nothing.
     */
    private MiTsmResponseParcelable response;

    private InAppPayResult payResult;

    /**
     * Chooses the failure title and the message text in showResult.
     */
    private int errorCode;

    @Override
    protected void onPostCreate(android.os.Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // With no arguments every field keeps its default, so paySuccess is false and the event is
        // tracked as failed.
        Bundle bundle = getArguments();
        if (bundle != null) {
            paySuccess = bundle.getBoolean("step_result_success");
            resultMsg = bundle.getString("step_result_msg");
            transData = bundle.getParcelable("step_result_data");
            response = bundle.getParcelable("key_response");
            payResult = bundle.getParcelable("key_result");
            errorCode = bundle.getInt("step_result_error_code");
        }
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "mipayPayFinish")
                .putParam("tsm_result", paySuccess ? "success" : "failed")
                .putParam("tsm_msg", resultMsg);
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    @Override
    public View createContentView(LayoutInflater inflater,
                                  ViewGroup container,
                                  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.nextpay_inapp_result_fragment, container, false);
        bindViews();
        showResult();
        return rootView;
    }

    public void setResponseFromIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The extras class loader must be set before reading a custom Parcelable from them, or
        // unmarshalling cannot find the class.
        intent.setExtrasClassLoader(InAppResultFragment.this.getClass().getClassLoader());
        response = intent.getExtras().getParcelable("key_response");
    }

    /**
     * Divides by 100 to two places: 1999 becomes 19.99 and 5 becomes 0.05; dividing a whole number
     * by 100 is always exact at two places, so the rounding mode never changes the result.
     */
    private float toYuan(long minute) {
        return new BigDecimal(minute).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Notifies the response once: success sends the transaction bundle, and failure sends
     * payResult's code, or -1 when there is none, with resultMsg.
     */
    private void sendResult() {
        if (response != null) {
            if (paySuccess) {
                Logger.info("InAppResultFragment handle result successfully");
                response.notifyResult(transData.toBundle());
            } else {
                Logger.info("InAppResultFragment handle result error");
                response.notifyError(payResult == null ? -1 : payResult.getResultCode(), resultMsg);
            }
            // Clearing it means the retry path and onDestroy, which both call this method, notify
            // only once between them.
            response = null;
        }
    }

    private void bindViews() {
        resultIcon = rootView.findViewById(R.id.nextpay_inapp_result_icon);
        resultText = rootView.findViewById(R.id.nextpay_inapp_result_text);
        failedText = rootView.findViewById(R.id.nextpay_inapp_result_failed_layout);
        successLayout = rootView.findViewById(R.id.nextpay_inapp_result_success_layout);
        amountText = rootView.findViewById(R.id.nextpay_inapp_result_amount);
        discountLayout = rootView.findViewById(R.id.nextpay_inapp_result_discount_layout);
        discountAmountText = rootView.findViewById(R.id.nextpay_inapp_result_discount_amount);
        merchantNameText = rootView.findViewById(R.id.nextpay_inapp_result_merchant_name);
        merchantLabel = rootView.findViewById(R.id.nextpay_inapp_result_merchant_name_label);
        retryButton = rootView.findViewById(R.id.button_retry);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult();

                // sendResult runs first so the caller gets the result before the task is finished.
                mActivity.finishAndRemoveTask();
            }
        });
    }

    /**
     * With a discount the shown amount is payResult's pay amount string parsed as a float;
     * otherwise minute goes through toYuan, so 1999 shows as 19.99 in the resource format.
     */
    private SpannableStringBuilder buildAmountText(ContextThemeWrapper contextWrapper, long minute) {
        String amount;
        if (payResult.hasDiscount()) {
            amount = contextWrapper.getString(R.string.inapp_pay_amount, Float.parseFloat(payResult.getPayAmount()));
        } else {
            amount = contextWrapper.getString(R.string.inapp_pay_amount, toYuan(minute));
        }
        String unit = contextWrapper.getString(R.string.inapp_pay_amount_unit);
        SpannableStringBuilder amountBuilder = new SpannableStringBuilder(amount);
        // The span ends exactly where the amount ends and is exclusive at that end, so the unit
        // appended next keeps the default style.
        amountBuilder.setSpan(new TextAppearanceSpan(contextWrapper, R.style.TextAppearance_InApp_PayAmount), 0, amount.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        amountBuilder.append(unit);
        return amountBuilder;
    }

    /**
     * Called only when payResult has a discount; the unit is appended after the styled discount
     * amount and stays unstyled.
     */
    private SpannableStringBuilder buildDiscountText(ContextThemeWrapper contextWrapper) {
        SpannableStringBuilder discountBuilder = new SpannableStringBuilder();

        if (payResult.hasDiscount()) {
            discountBuilder.append(contextWrapper.getString(R.string.inapp_result_discount_amount_format, Float.parseFloat(payResult.getDiscountAmount())));
            TextAppearanceSpan discountAmountTextAppearanceSpan = new TextAppearanceSpan(contextWrapper, R.style.TextAppearance_InApp_DiscountAmount);
            discountBuilder.setSpan(discountAmountTextAppearanceSpan, 0, discountBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        String discountUnit = contextWrapper.getString(R.string.inapp_pay_amount_unit);
        discountBuilder.append(discountUnit);
        return discountBuilder;
    }

    public void sendMessage(int i) {
        handler.sendEmptyMessage(i);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void showResult() {
        Logger.debug("InAppResultFragment", "payResult show");
        // Message 11 goes out before any view change, whatever the outcome.
        sendMessage(11);
        if (paySuccess) {
            successLayout.setVisibility(View.VISIBLE);
            resultIcon.setImageResource(R.drawable.inapp_result_icon_success);
            resultText.setText(R.string.inapp_result_pay_success);

            // The success path reads payResult, so a successful result needs a non-null payResult
            // in the arguments.
            amountText.setText(buildAmountText(mActivity, transData.getPayAmount()));
            merchantNameText.setText(transData.getMerchantName());
            if (payResult.hasDiscount()) {
                discountLayout.setVisibility(View.VISIBLE);
                discountAmountText.setText(buildDiscountText(mActivity));
            }
        } else {
            failedText.setVisibility(View.VISIBLE);
            resultIcon.setImageResource(R.drawable.nextpay_ic_result_fail);
            // Error code 5007 gets the timeout title and every other code the generic failure
            // title; the body text comes from ErrorMessages for the code and message.
            if (errorCode == 5007) {
                resultText.setText(R.string.pay_result_timeout_error_title);
            } else {
                resultText.setText(R.string.inapp_pay_failed);
            }
            failedText.setText(ErrorMessages.getErrorMessage(mAppContext, errorCode, resultMsg));
        }
    }

    @Override
    public void onDestroy() {
        // Covers leaving without pressing retry; if retry already notified, response is null and
        // nothing is sent again.
        sendResult();
        super.onDestroy();
    }

    @Override
    public void onNightModeChanged(int mode) {
        super.onNightModeChanged(mode);

        // Colors are reloaded from resources so they follow the new mode; this is skipped while
        // detached, when there is no context.
        Context context = getContext();
        if (context != null) {
            final Resources resources = getResources();
            resultText.setTextColor(ResourcesCompat.getColor(resources, ResourceUtils.getThemeAttrResourceId(context, miuix.appcompat.R.attr.textColorNormal), null));
            failedText.setTextColor(ResourcesCompat.getColor(resources, R.color.nextpay_inapp_text_color_gray, null));
            amountText.setTextColor(ResourcesCompat.getColor(resources, R.color.nextpay_inapp_text_color_black, null));
            discountAmountText.setTextColor(ResourcesCompat.getColor(resources, R.color.nextpay_inapp_text_color_red, null));
            merchantNameText.setTextColor(ResourcesCompat.getColor(resources, R.color.nextpay_inapp_text_color_black, null));
            merchantLabel.setTextColor(ResourcesCompat.getColor(resources, R.color.nextpay_inapp_text_color_gray, null));
        }
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtil.setMarginHorizontal(retryButton, R.dimen.button_common_horizontal_margin);
    }
}
