/*
 * Runs the user-started repair screen. A button first checks the network and asks for
 * confirmation; OK then hands the clear-cache choice to AutoRepairManager and shows a
 * non-cancelable progress dialog. The manager reports back through the IAutoRepairStateListener
 * callbacks on this fragment, which change the dialog text. On finish they replace this fragment
 * with AutoRepairResultFragment, which receives the result bundle. The source channel read from
 * the arguments goes with every analytics event and is passed on to the result page. onCreate must
 * run before any click, because it builds the manager that startRepair uses.
 */
package com.miui.tsmclient.ui.repair;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.miui.tsmclient.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.tsmclient.repair.AutoRepairManager;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.tsmclient.ui.widget.SimpleDialogFragment;
import com.miui.tsmclient.util.ActionBarUtils;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclient.util.NetworkUtil;
import com.miui.dalmedor.util.UiUtils;

public class AutoRepairFragment extends BaseCardFragment implements IAutoRepairStateListener {
    private static final String TAG = "AutoRepairFragment";
    /**
     * Screen name for events on the start page; SCREEN_NAME_REPAIRING is used instead once the
     * manager reports that it is repairing.
     */
    private static String SCREEN_NAME_REPAIR = "problemRepair";
    private static String SCREEN_NAME_REPAIRING = "problemRepairing";
    private Button mBtnRepair;
    private CheckBox mCheckBoxClearCache;
    /**
     * Channel sent with every analytics event. It stays "dalmedor" when there are no arguments or
     * no "extra_source_channel" key.
     */
    private String mIntentFrom = "dalmedor";
    /**
     * Created in onCreate with the fragment's context; startRepair passes this fragment to it as
     * the progress listener.
     */
    private AutoRepairManager autoRepairManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(R.style.Theme_Light_HomeAsUp);

        parseArguments();
        autoRepairManager = new AutoRepairManager(getContext());
    }

    private void parseArguments() {
        Bundle bundle = getArguments();
        if (bundle == null) return;
        mIntentFrom = bundle.getString("extra_source_channel", "dalmedor");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBarUtils.setActionBarSmallMode(getActionBar());
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_screenName", SCREEN_NAME_REPAIR)
                .put("tsm_channel", mIntentFrom);
        // Records one page-view event each time the activity is created, using the channel parsed
        // earlier in onCreate.
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.auto_repair_fragment, null);
        mBtnRepair = view.findViewById(R.id.btn_repair);
        mCheckBoxClearCache = view.findViewById(R.id.clear_cache_box);

        mBtnRepair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection only a toast is shown: no dialog opens and no analytics
                // event is recorded.
                if (!NetworkUtil.isConnected(mContext)) {
                    UiUtils.showToast(mContext, R.string.error_network);
                } else {
                    // The click event is recorded after the dialog is requested; tsm_toDoTask is
                    // "clearData" when the box is ticked and an empty string otherwise.
                    showStartRepairDialog();
                    SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
                    builder.put("tsm_screenName", SCREEN_NAME_REPAIR)
                            .put("tsm_channel", mIntentFrom)
                            .put("tsm_clickId", "repairNow")
                            .put("tsm_toDoTask", mCheckBoxClearCache.isChecked() ? "clearData" : "");
                    SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
                }
            }
        });

        return view;
    }

    /**
     * Builds a message dialog where only OK starts the repair; both buttons record a tsm_pageClick
     * event, with clickId "yes" or "no".
     */
    private void showStartRepairDialog() {
        String dialogContent = getString(R.string.uni_settings_auto_repair_ensure_tips);
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                .setMessage(dialogContent)
                .create();
        dialogFragment.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startRepair();
                SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
                builder.put("tsm_screenName", SCREEN_NAME_REPAIR)
                        .put("tsm_channel", mIntentFrom)
                        .put("tsm_clickId", "yes");
                SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
            }
        });

        dialogFragment.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
                builder.put("tsm_screenName", SCREEN_NAME_REPAIR)
                        .put("tsm_channel", mIntentFrom)
                        .put("tsm_clickId", "no");
                SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
            }
        });
        DialogUtils.showDialogAllowingStateLoss(dialogFragment, getFragmentManager(), null);
    }

    private void startRepair() {
        LogUtils.d(TAG, "start repair");
        // Cancelable is turned off before showDialog, so the checking dialog appears with that
        // setting already in place.
        setDialogCancelable(false);
        showDialog(R.string.uni_settings_auto_repair_checking);
        // The checkbox is read again here, at confirmation time, and its value goes to the
        // manager; the manager then reports progress through this fragment's listener methods.
        autoRepairManager.startAutoRepair(this, mCheckBoxClearCache.isChecked());
    }

    @Override
    public void onChecking() {
        // Shows the same checking text that startRepair showed first.
        showDialog(R.string.uni_settings_auto_repair_checking);
    }

    @Override
    public void onRepairing(String problemCheck) {
        // Switches the dialog to the processing text and records which check is being repaired;
        // problemCheck goes straight into tsm_problemCheck.
        showDialog(R.string.uni_settings_auto_repair_processing);
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_screenName", SCREEN_NAME_REPAIRING)
                .put("tsm_channel", mIntentFrom)
                .put("tsm_problemCheck", problemCheck);
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);
    }

    @Override
    public void onFinished(Bundle bundle) {
        dismissDialog();

        // The manager's bundle is reused as the result page's arguments after the channel is
        // added, so it must not be null; AutoRepairResultFragment reads its success, clear-cache,
        // error and stage keys from it.
        AutoRepairResultFragment fragment = new AutoRepairResultFragment();
        bundle.putString("extra_source_channel", mIntentFrom);
        fragment.setArguments(bundle);
        UiUtils.replaceFragment(getActivity(), fragment, true);
    }
}
