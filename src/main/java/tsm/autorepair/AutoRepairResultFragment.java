/*
 * Result screen of an automatic repair, built only from the arguments bundle the start screen
 * passes in. onCreate reads the bundle, and onViewCreated looks up the views and fills them for
 * success or failure. onActivityCreated then sends a tracking event with the channel and the
 * succeeded and failed stages. The order matters: the views are filled from fields that
 * readArguments must have set first.
 */
package tsm.autorepair;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tracking.OneTrackHelper;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.ViewUtil;

public class AutoRepairResultFragment extends BaseCardFragment {

    /**
     * Screen name used for this page's tracking event.
     */
    private static String screenResult = "problemRepairResult";

    private ImageView resultIcon;
    private TextView titleView;
    private TextView errorMsgView;
    private TextView clearCacheView;
    private TextView tipsView;
    private boolean isSuccess;
    private boolean isClearCache;
    private String errorMsg;
    private String successStages;
    private String failedStages;

    private String sourceChannel = "dalmedor";

    /**
     * Any absent key leaves its field at the default. Both flags become false, which shows the
     * failure screen, and the strings become null.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            sourceChannel = arguments.getString("extra_source_channel", "dalmedor");
            isSuccess = arguments.getBoolean("key_is_success");
            isClearCache = arguments.getBoolean("key_is_clear_cache");
            errorMsg = arguments.getString("key_is_error_msg");
            successStages = arguments.getString("key_repair_success_stages");
            failedStages = arguments.getString("key_repair_failed_stages");
        }
    }

    private void updateResultViews() {
        if (isSuccess) {
            resultIcon.setImageResource(R.drawable.ic_result_success);
            titleView.setText(R.string.uni_settings_auto_repair_success);
            tipsView.setText(R.string.uni_settings_auto_repair_success_tips);
        } else {
            resultIcon.setImageResource(R.drawable.ic_result_fail);
            titleView.setText(R.string.uni_settings_auto_repair_failed);
            tipsView.setText(R.string.uni_settings_auto_repair_failed_tips);
            // The error text appears only on failure and only when non-empty. Each ",," marks a
            // line break, so "a,,b" shows as two lines, a and b.
            if (!TextUtils.isEmpty(errorMsg)) {
                errorMsgView.setVisibility(View.VISIBLE);
                errorMsgView.setText(errorMsg.replace(",,", "\n"));
            }
        }
        // The clear-cache notice does not depend on success, so it can appear on either result.
        if (isClearCache) {
            LogUtil.logMessage("auto repair clear data success");
            clearCacheView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtil.setMarginHorizontal(getView().findViewById(R.id.container), R.dimen.common_margin_horizontal);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same margin as in updateHorizontalMargin, also applied once when the view is created.
        ViewUtil.setMarginHorizontal(view.findViewById(R.id.container), R.dimen.common_margin_horizontal);
        resultIcon = view.findViewById(R.id.auto_repair_result_icon);
        titleView = view.findViewById(R.id.auto_repair_result_title);
        errorMsgView = view.findViewById(R.id.auto_repair_result_error_msg);
        clearCacheView = view.findViewById(R.id.auto_repair_result_is_clear_cache);
        tipsView = view.findViewById(R.id.auto_repair_result_tips);
        // Relies on readArguments having run in onCreate, which precedes onViewCreated.
        updateResultViews();
    }

    protected boolean useCustomLayout() {
        return true;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.auto_repair_result_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        OneTrackHelper.EventParams trackParams = new OneTrackHelper.EventParams();
        // The stage strings are passed to putParam as they are, null when the keys were absent.
        trackParams.putParam("tsm_screenName", screenResult).putParam("tsm_channel", sourceChannel)
                .putParam("tsm_problemSuccess", successStages)
                .putParam("tsm_problemFailed", failedStages);
        OneTrackHelper.track("tsm_dalmeDorFragment", trackParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }
}
