/*
 * Shows the outcome of an auto repair from the arguments passed by AutoRepairFragment. It shows a
 * success or failure icon, title and tips, the error text on failure, and a clear-cache line when
 * that flag is set. Arguments are read in onCreate, and the views are found in onViewCreated and
 * then filled by handleResult, so the fields are set before the UI uses them. A page-view event
 * carries the channel and the success and failed stage strings.
 */
package com.miui.tsmclient.ui.repair;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.tsmclient.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.tsmclient.util.ActionBarUtils;
import com.miui.dalmedor.util.LogUtils;

public class AutoRepairResultFragment extends BaseCardFragment {

    private static String SCREEN_NAME = "problemRepairResult";
    /**
     * Separator inside the error message: each occurrence becomes a line break, so "a,,b" is shown
     * as the two lines "a" and "b".
     */
    private static final String SP_ERROR = ",,";

    private ImageView mIcon;
    private TextView mTitle;
    private TextView mTips;
    private TextView mIsClearCache;
    private TextView mErrorMsg;
    private boolean isSuccess;
    private boolean isClearCache;
    private String errorMsg;
    private String mSuccessStages;
    private String mFailedStages;
    private String mIntentFrom = "dalmedor";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(R.style.Theme_Light_HomeAsUp);

        parseArguments();
    }

    private void parseArguments() {
        Bundle bundle = getArguments();
        // With no arguments the page shows failure, no error text and no cache line, and channel
        // "dalmedor".
        if (bundle == null) return;
        mIntentFrom = bundle.getString("extra_source_channel", "dalmedor");
        // A missing boolean key reads as false, and a missing string key reads as null.
        isSuccess = bundle.getBoolean("key_is_success");
        isClearCache = bundle.getBoolean("key_is_clear_cache");
        errorMsg = bundle.getString("key_is_error_msg");
        mSuccessStages = bundle.getString("key_repair_success_stages");
        mFailedStages = bundle.getString("key_repair_failed_stages");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBarUtils.setActionBarSmallMode(getActionBar());
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        // The stage strings are passed on exactly as read, so they may be null when the arguments
        // lacked them.
        builder.put("tsm_screenName", SCREEN_NAME)
                .put("tsm_channel", mIntentFrom)
                .put("tsm_problemSuccess", mSuccessStages)
                .put("tsm_problemFailed", mFailedStages);
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.auto_repair_result_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIcon = view.findViewById(R.id.auto_repair_result_icon);
        mTitle = view.findViewById(R.id.auto_repair_result_title);
        mErrorMsg = view.findViewById(R.id.auto_repair_result_error_msg);
        mIsClearCache = view.findViewById(R.id.auto_repair_result_is_clear_cache);
        mTips = view.findViewById(R.id.auto_repair_result_tips);
        // Runs after all five views are found, and depends on parseArguments having filled the
        // flags, which onCreate already did.
        handleResult();
    }

    private void handleResult() {
        if (isSuccess) {
            mIcon.setImageResource(R.drawable.ic_result_success);
            mTitle.setText(R.string.uni_settings_auto_repair_success);
            mTips.setText(R.string.uni_settings_auto_repair_success_tips);
        } else {
            mIcon.setImageResource(R.drawable.ic_result_fail);
            mTitle.setText(R.string.uni_settings_auto_repair_failed);
            mTips.setText(R.string.uni_settings_auto_repair_failed_tips);
            // Error text is shown only on failure and only when it is non-empty; otherwise the
            // view keeps the visibility set in the layout.
            if (!TextUtils.isEmpty(this.errorMsg)) {
                mErrorMsg.setVisibility(View.VISIBLE);
                mErrorMsg.setText(this.errorMsg.replace(SP_ERROR, "\n"));
            }
        }

        // This is checked apart from success, so the clear-cache line can also appear on a failed
        // repair.
        if (this.isClearCache) {
            LogUtils.d("auto repair clear data success");
            mIsClearCache.setVisibility(View.VISIBLE);
        }
    }
}
