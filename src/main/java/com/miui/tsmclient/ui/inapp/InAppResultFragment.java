/*
 * Shows the outcome of an in-app payment as either a success screen or a failure screen. doCreate
 * reads the success flag, the failure message and the transaction data from the arguments, and
 * these decide which branch showResult takes. setPayResult must be called before the view is
 * inflated, because the success path reads the pay result. doInflateView first binds the views in
 * initView and then renders the result at once. The fragment talks to the host activity only
 * through integer codes sent to the handler from setHandler, which must also be set before
 * inflation because showResult posts a code.
 */
package com.miui.tsmclient.ui.inapp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.InAppPayResult;
import com.miui.dalmedor.entity.InAppTransData;
import com.miui.tsmclient.ui.BaseFragment;
import com.miui.dalmedor.util.LogUtils;

import java.math.BigDecimal;

public class InAppResultFragment extends BaseFragment implements InAppHandler {

    private static final String TAG = "InAppResultFragment";

    private View mLayout;

    private InAppTransData mTransData;
    private InAppPayResult mPayResult;
    /**
     * Chooses the success or failure layout in showResult. It stays false when no arguments were
     * given.
     */
    private boolean isSuccess;
    /**
     * Shown as-is in the failure view.
     */
    private String mMsg;

    private ImageView mResultIconView;
    private TextView mResultTitleView;
    private View mResultSuccessView;
    private TextView mResultPayAmountView;
    private View mResultDiscountView;
    private TextView mResultDiscountAmountView;
    private TextView mResultMerchantNameView;
    private TextView mResultFailedView;
    private Button mResultRetryBtn;

    /**
     * Receives every code sent through postMessage(int). It is null until setHandler runs.
     */
    private Handler mActivityHandler;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, isSuccess stays false, so the failure branch is shown with a null
        // message.
        if (args != null) {
            isSuccess = args.getBoolean("step_result_success");
            mMsg = args.getString("step_result_msg");
            mTransData = args.getParcelable("step_result_data");
        }
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.nextpay_inapp_result_fragment, container, false);
        // initView must run before showResult, because showResult writes into the views that
        // initView looks up.
        initView();
        showResult();
        return mLayout;
    }

    private void initView() {
        mResultIconView = (ImageView) mLayout.findViewById(R.id.nextpay_inapp_result_icon);
        mResultTitleView = (TextView) mLayout.findViewById(R.id.nextpay_inapp_result_text);
        mResultFailedView = (TextView) mLayout.findViewById(R.id.nextpay_inapp_result_failed_layout);
        mResultSuccessView = mLayout.findViewById(R.id.nextpay_inapp_result_success_layout);
        mResultPayAmountView = (TextView) mLayout.findViewById(R.id.nextpay_inapp_result_amount);
        mResultDiscountView = mLayout.findViewById(R.id.nextpay_inapp_result_discount_layout);
        mResultDiscountAmountView = (TextView) mLayout.findViewById(R.id.nextpay_inapp_result_discount_amount);
        mResultMerchantNameView = (TextView) mLayout.findViewById(R.id.nextpay_inapp_result_merchant_name);

        mResultRetryBtn = (Button) mLayout.findViewById(R.id.button_retry);
        mResultRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry is only reported to the activity as code 15. The fragment itself does
                // nothing else.
                postMessage(15);
            }
        });
    }

    public void setPayResult(InAppPayResult payResult) {
        this.mPayResult = payResult;
    }

    public void showResult() {
        LogUtils.d(TAG, "payResult show");
        // Code 11 is sent to the activity before any view changes, on both branches.
        postMessage(11);
        if (isSuccess) {
            mResultSuccessView.setVisibility(View.VISIBLE);
            mResultIconView.setImageResource(R.drawable.nextpay_ic_result_sucess);
            mResultTitleView.setText(R.string.inapp_result_pay_success);
            mResultPayAmountView.setText(getPayAmountStr(mContext, mTransData.getPayAmount()));
            mResultMerchantNameView.setText(mTransData.getMerchantName());
            // The discount row is made visible only here. Without a discount its visibility is
            // left as inflated.
            if (mPayResult.hasDiscount()) {
                mResultDiscountView.setVisibility(View.VISIBLE);
                mResultDiscountAmountView.setText(getDiscountStr(mContext));
            }
        } else {
            mResultFailedView.setVisibility(View.VISIBLE);
            mResultIconView.setImageResource(R.drawable.nextpay_ic_result_fail);
            mResultTitleView.setText(R.string.inapp_pay_failed);
            mResultFailedView.setText(mMsg);
        }
    }

    /**
     * Builds the amount text as a formatted number in the pay-amount style, followed by the
     * unstyled unit string. Without a discount, the transaction amount is counted in hundredths
     * and converted by toFloat, so 2599 becomes 25.99. With a discount, the pay result's string
     * amount is parsed instead.
     */
    private SpannableStringBuilder getPayAmountStr(Context context, long amount) {
        String amountString;
        if (mPayResult.hasDiscount()) {
            // The pay result amount is used as is, without dividing by 100.
            amountString = context.getString(R.string.inapp_pay_amount,
                    Float.parseFloat(mPayResult.getPayAmount()));
        } else {
            amountString = context.getString(R.string.inapp_pay_amount, toFloat(amount));
        }
        String unitString = context.getString(R.string.inapp_pay_amount_unit);
        SpannableStringBuilder text = new SpannableStringBuilder(amountString);
        // The span covers only the number. SPAN_INCLUSIVE_EXCLUSIVE keeps text appended at the end
        // outside the span, so the unit added next is not styled.
        text.setSpan(new TextAppearanceSpan(context, R.style.TextAppearance_InApp_PayAmount),
                0, amountString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        text.append(unitString);
        return text;
    }

    /**
     * With a discount, the parsed discount amount is formatted and styled. The unit string is
     * appended in every case, so without a discount the result is the unit alone.
     */
    private SpannableStringBuilder getDiscountStr(Context context) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (mPayResult.hasDiscount()) {
            text.append(context.getString(R.string.inapp_result_discount_amount_format,
                    Float.parseFloat(mPayResult.getDiscountAmount())));
            text.setSpan(new TextAppearanceSpan(context, R.style.TextAppearance_InApp_DiscountAmount),
                    0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        text.append(context.getString(R.string.inapp_pay_amount_unit));
        return text;
    }

    /**
     * Converts a count of hundredths to a float with two decimals, so 1999 gives 19.99. A whole
     * number divided by 100 is exact at scale 2, so the rounding mode never changes the result.
     */
    private float toFloat(long value) {
        BigDecimal bigDecimal = new BigDecimal(value);
        BigDecimal divisor = new BigDecimal(100);
        return bigDecimal.divide(divisor, 2, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    @Override
    public void setHandler(Handler handler) {
        this.mActivityHandler = handler;
    }

    @Override
    public void postMessage(Message msg) {
    }

    @Override
    public void postMessage(int what) {
        // Throws NullPointerException if setHandler has not been called yet.
        mActivityHandler.sendEmptyMessage(what);
    }
}
