/*
 * Start screen of an automatic repair, with an option to also clear cached data. Pressing the
 * repair button checks for a network and opens a confirmation dialog. Confirming shows a progress
 * dialog and hands the checkbox state and this fragment, as listener, to RepairManager. The
 * listener callbacks update the progress text and, at the end, dismiss the dialog and swap in
 * AutoRepairResultFragment with the result bundle. Page views and clicks are tracked with the
 * source channel read in onCreate, and the controller made there is cancelled in onDestroyView.
 */
package tsm.autorepair;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import tracking.OneTrackHelper;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.ViewUtil;

import app.repair.RepairManager;

public class AutoRepairFragment extends BaseCardFragment implements AutoRepairListener{

    /**
     * Screen names sent with tracking events: the first for the start screen and its dialog, the
     * second while a repair is in progress.
     */
    private static String screenRepair = "problemRepair";
    private static String screenRepairing = "problemRepairing";

    private Button repairButton;
    private CheckBox clearCacheBox;
    private RepairManager repairController;
    private String sourceChannel = "dalmedor";

    /**
     * Falls back to "dalmedor" when there are no arguments or the key is absent. The channel goes
     * with every tracking event and is forwarded to the result screen.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            sourceChannel = arguments.getString("extra_source_channel", "dalmedor");
        }
    }

    private void showRepairConfirmDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment.Builder(1)
                .setMessage(getString(R.string.uni_settings_auto_repair_ensure_tips))
                .setRestorable(false)
                .build();
        dialog.setPositiveButtonRes(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The repair starts first, then the confirmation is tracked as "yes"; cancelling
                // only tracks "no".
                startRepair();
                OneTrackHelper.EventParams trackParams = new OneTrackHelper.EventParams();
                trackParams.putParam("tsm_screenName", screenRepair).putParam("tsm_channel", sourceChannel)
                        .putParam("tsm_clickId", "yes");
                OneTrackHelper.track("tsm_pageClick", trackParams);

            }
        });
        dialog.setNegativeButtonRes(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OneTrackHelper.EventParams trackParams = new OneTrackHelper.EventParams();
                trackParams.putParam("tsm_screenName", screenRepair).putParam("tsm_channel", sourceChannel)
                        .putParam("tsm_clickId", "no");
                OneTrackHelper.track("tsm_pageClick", trackParams);
            }
        });
        DialogUtils.showDialogAllowingStateLoss(dialog, getFragmentManager(), "miuix");
    }

    private void startRepair() {
        LogUtil.log("AutoRepairFragment", "start repair");
        // Marks the progress dialog as not cancelable before it shows the checking message.
        setProgressCancelable(false);
        ViewUtil.showDialogMessageFromResource(getActivity(), mAlertDialog, R.string.uni_settings_auto_repair_checking);
        // The checkbox is read when the user confirms, not when the repair button was pressed, and
        // this fragment is passed as the AutoRepairListener.
        repairController.startRepair(this, clearCacheBox.isChecked());
    }

    @Override
    public void navigateToResult(Bundle data) {
        ViewUtil.dismissDialog(mAlertDialog);
        Fragment autoRepairResultFragment = new AutoRepairResultFragment();
        // Modifies the caller's bundle in place, adding the channel so the result screen tags its
        // events the same way.
        data.putString("extra_source_channel", sourceChannel);
        autoRepairResultFragment.setArguments(data);
        ViewUtil.replaceContentFragment(getActivity(), autoRepairResultFragment, false);
    }

    @Override
    public void onProblemChecked(String problem) {
        // Switches the progress text from checking to processing and reports which problem was
        // found under the in-progress screen name.
        ViewUtil.showDialogMessageFromResource(getActivity(), mAlertDialog, R.string.uni_settings_auto_repair_processing);
        OneTrackHelper.EventParams trackParams = new OneTrackHelper.EventParams();
        trackParams.putParam("tsm_screenName", screenRepairing)
                .putParam("tsm_channel", sourceChannel)
                .putParam("tsm_problemCheck", problem);
        OneTrackHelper.track("tsm_dalmeDorFragment", trackParams);
    }

    @Override
    public void showChecking() {
        ViewUtil.showDialogMessageFromResource(getActivity(), mAlertDialog, R.string.uni_settings_auto_repair_checking);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.auto_repair_fragment, null);
        repairButton = content.findViewById(R.id.btn_repair);
        clearCacheBox = content.findViewById(R.id.clear_cache_box);
        repairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network only a toast is shown: no dialog opens and no click is
                // tracked.
                if (!NetworkUtils.isNetworkAvailable(mAppContext)) {
                    ViewUtil.showToastFromResource(mAppContext, R.string.error_network);
                    return;
                }
                showRepairConfirmDialog();
                OneTrackHelper.EventParams trackParams = new OneTrackHelper.EventParams();
                trackParams.putParam("tsm_screenName", screenRepair).putParam("tsm_channel", sourceChannel)
                        .putParam("tsm_clickId", "repairNow")
                        .putParam("tsm_toDoTask", clearCacheBox.isChecked() ? "clearData" : "");
                OneTrackHelper.track("tsm_pageClick", trackParams);

            }
        });
        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        OneTrackHelper.EventParams trackParams = new OneTrackHelper.EventParams();
        // sourceChannel is already set here, because onCreate, which reads the arguments, runs
        // before onActivityCreated.
        trackParams.putParam("tsm_screenName", screenRepair).putParam("tsm_channel", sourceChannel);
        OneTrackHelper.track("tsm_dalmeDorFragment", trackParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
        repairController = new RepairManager(getContext());
    }

    @Override
    public void onDestroyView() {
        if (repairController != null) {
            // Cancels any running repair when the view is torn down, before the base class cleans
            // up.
            repairController.cancel();
        }
        super.onDestroyView();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtil.setMarginHorizontal(repairButton, R.dimen.button_common_horizontal_margin);
        View content = getView();
        // getView() is null before the content view exists and after it is destroyed, so this
        // relies on being called while the view is attached.
        ViewUtil.setMarginHorizontal(content.findViewById(R.id.desc_tv), R.dimen.auto_repair_intro_margin_start);
        ViewUtil.setMarginHorizontal(content.findViewById(R.id.hint_title_tv), R.dimen.auto_repair_intro_margin_start);
        ViewUtil.setMarginHorizontal(content.findViewById(R.id.clear_cache_layout), R.dimen.auto_repair_cache_layout_margin_start);
    }
}
