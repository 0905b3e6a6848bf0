/*
 * Walks a card through a calibration over several RF configurations, with RfCardViewModel holding
 * the current index, the config count and the calibration state. The fragment observes five
 * LiveData streams from the view model (result, config, progress, enabled, ready) and turns each
 * into UI changes. The next button advances one config at a time until the last one, then offers a
 * finish dialog. Failures open either an NFC dialog or an RF dialog, and showing one dismisses the
 * other. Screen views and dialog or button clicks are reported through OneTrackHelper.
 */
package com.miui.dalmedor.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.ui.widget.GuidePagerView;
import com.miui.dalmedor.ui.widget.MifareGuideAdapter;
import com.miui.dalmedor.util.DisplayUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.RfCardViewModel;
import com.miui.dalmedor.worker.LaunchDoubleClickActivityWorker;

import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AlertDialog;
import tracking.OneTrackHelper;

public class MifareCalibrateFragment extends BaseCardFragment<MifareCardInfo> {
    /**
     * Scoped to this fragment and created in onPostCreate; every handler below reads the index and
     * count from it.
     */
    private RfCardViewModel viewModel;

    private View scrollView;
    private GuidePagerView<String> guidePager;
    private Button nextButton;
    private View footerLayout;
    private AlertDialog finishDialog;
    private AlertDialog rfErrorDialog;
    private AlertDialog nfcErrorDialog;

    /**
     * error_code 0 means success, 10 means an NFC error, and any other value means an RF error. On
     * success, operation 1 means one config was applied and the user may step on; any other
     * operation value is the final step and closes the activity. The operation key is read exactly
     * as written, including the colon and space.
     */
    private void onCalibrationResult(Bundle bundle) {
        viewModel.setProgress(false);
        int errorCode = bundle.getInt("error_code");
        if (errorCode == 0) {
            int operation = bundle.getInt("operation: ");
            if (operation == 1) {
                int currentIndex = bundle.getInt("RF_CONFIG_INDEX");
                int sum = bundle.getInt("RF_CONFIG_SUM", 0);
                // Last-step label when the index is the final one, e.g. index 2 with sum 3. If the
                // sum is missing it defaults to 0, so sum - 1 is -1 and the plain label is used.
                if (currentIndex == sum - 1) {
                    nextButton.setText(R.string.mifare_calibrate_rf_params_fragment_btn_next_last);
                } else {
                    nextButton.setText(R.string.mifare_calibrate_rf_params_fragment_btn_next);
                }
                // Turns the step back on after setProgress(false) above ended the loading state.
                viewModel.setActive(true);
            } else {
                finishActivity();

                OneTrackHelper.EventParams paramsCalibrateSuccess = new OneTrackHelper.EventParams();
                paramsCalibrateSuccess.putParam("tsm_screenName", "mifareCalibrateFinish");
                OneTrackHelper.track("tsm_dalmeDorFragment", paramsCalibrateSuccess);
            }
        } else if (errorCode == 10) {
            showNfcErrorDialog();

            OneTrackHelper.EventParams paramsNfcError = new OneTrackHelper.EventParams();
            paramsNfcError.putParam("tsm_screenName", "mifareCalibrateFailure");
            OneTrackHelper.track("tsm_dalmeDorFragment", paramsNfcError);
        } else {
            showRfErrorDialog();

            OneTrackHelper.EventParams paramsRfError = new OneTrackHelper.EventParams();
            paramsRfError.putParam("tsm_screenName", "mifareCalibrateFailure");
            OneTrackHelper.track("tsm_dalmeDorFragment", paramsRfError);
        }
    }

    /**
     * One title per config, each formatted with a 1-based position and the total, e.g. sum 3 gives
     * 1/3, 2/3 and 3/3. The page index is currentIndex + 1, so index -1 (nothing chosen yet) lands
     * on page 0.
     */
    private void updateGuidePages(Bundle bundle) {
        int rfConfigSum = bundle.getInt("RF_CONFIG_SUM", 0);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < rfConfigSum; ++i) {
            list.add(getString(R.string.mifare_calibrate_rf_params_fragment_bg_title, i + 1,
                    rfConfigSum));
        }
        guidePager.setDataAndCurrentItem(list, viewModel.getCurrentIndex() + 1);
    }

    /**
     * Starting to load dismisses any error dialog without animation, so only the progress message
     * remains on screen.
     */
    private void onLoadingChanged(Boolean loading) {
        if (loading) {
            showProgressMessage(getString(R.string.mifare_calibrate_rf_params_fragment_loading));
            if (rfErrorDialog != null && rfErrorDialog.isShowing()) {
                rfErrorDialog.dismissWithoutAnimation();
            }
            if (nfcErrorDialog != null && nfcErrorDialog.isShowing()) {
                nfcErrorDialog.dismissWithoutAnimation();
            }
        } else {
            hideProgress();
        }
    }

    private void onNextEnabledChanged(Boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    /**
     * The ready value itself is ignored. An index of -1 (no config chosen yet) is treated as 0, so
     * calibration starts at the first config.
     */
    private void onCalibrateRequested(Boolean isReady) {
        viewModel.setProgress(true);
        int currentIndex = viewModel.getCurrentIndex();
        if (currentIndex == -1) {
            currentIndex = 0;
        }
        viewModel.startRfConfig(mCardInfo, currentIndex, true);
    }

    protected void onInitialize() {

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A provider built on the fragment ties the view model's lifetime to this fragment rather
        // than to the activity.
        viewModel = new ViewModelProvider(MifareCalibrateFragment.this).get(RfCardViewModel.class);
        // Observers are bound to the fragment lifecycle, so LiveData delivers to them only while
        // the fragment is at least started.
        viewModel.getResultLiveData().observe(MifareCalibrateFragment.this, this::onCalibrationResult);
        viewModel.getConfigLiveData().observe(MifareCalibrateFragment.this, this::updateGuidePages);
        viewModel.getProgressData().observe(MifareCalibrateFragment.this, this::onLoadingChanged);
        viewModel.getEnabledData().observe(MifareCalibrateFragment.this, this::onNextEnabledChanged);
        viewModel.getReadyData().observe(this, this::onCalibrateRequested);

        OneTrackHelper.EventParams paramsCalibrating = new OneTrackHelper.EventParams();
        paramsCalibrating.putParam("tsm_screenName", "mifareCalibrating");
        OneTrackHelper.track("tsm_dalmeDorFragment", paramsCalibrating);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollView = view.findViewById(R.id.scroll_view);
        ActionBar bar = mActivity.getAppCompatActionBar();
        if (bar != null) {
            // Paired with the unregister in onDestroyView on the same scrollView.
            bar.registerCoordinatedScrollView(scrollView);
        }

        guidePager = view.findViewById(R.id.mifare_rf_guide);
        guidePager.setAdapter(new MifareGuideAdapter(mActivity), new FadePageTransformer());
        // Sets the pager height and a single placeholder page until updateGuidePages supplies the
        // real titles.
        setupGuidePager();
        guidePager.setPageMargin(getResources().getDimensionPixelSize(
                R.dimen.calibrate_mifare_rf_view_pager_page_margin));
        guidePager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
                // The argument is a scroll state, not a position; 0 is
                // ViewPager.SCROLL_STATE_IDLE. qualified is therefore set again once a page change
                // settles, after the next button cleared it.
                if (position == 0) {
                    viewModel.setQualified(true);
                }
            }
        });

        footerLayout = view.findViewById(R.id.footer_layout);
        View view2 = view.findViewById(R.id.success);
        view2.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // Starts calibration for the whole card; the result comes back through
                // onCalibrationResult.
                viewModel.startCalibration(mCardInfo);

                OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
                params.putParam("tsm_screenName", "mifareCalibrateFinish")
                    .putParam("tsm_clickId", "finish");
                OneTrackHelper.track("tsm_pageClick", params);
            }
        });

        nextButton = view.findViewById(R.id.next);
        nextButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // next is current + 1, e.g. index -1 with sum 3 gives 0. Once next reaches the sum
                // (index 2 of 3), the finish dialog is shown instead of selecting a config.
                int next = viewModel.getCurrentIndex() + 1;
                if (next >= viewModel.getRfConfigSum()) {
                    showFinishDialog();
                } else {
                    // Cleared before the page animation so that the pager reaching idle sets it
                    // back to true.
                    viewModel.setQualified(false);
                    guidePager.showSecondPage();
                    viewModel.selectRfConfig(mCardInfo, next);
                }

                OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
                params.putParam("tsm_screenName", "mifareCalibrateFinish")
                    .putParam("tsm_clickId", "finish");
                OneTrackHelper.track("tsm_pageClick", params);
            }
        });
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calibrate_mifare_rf_param_fragment, container, false);
    }

    private void onFinishDialogCancel(DialogInterface dialog, int which) {
        finishActivity();

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "mifareCalibrateFailure")
            .putParam("tsm_clickId", "cancel");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    /**
     * Retry restarts from config 0 with progress shown, the same as the RF dialog's retry.
     */
    private void onFinishDialogTryAgain(DialogInterface dialog, int which) {
        viewModel.setProgress(true);
        viewModel.startRfConfig(mCardInfo, 0, true);

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "mifareCalibrateFailure")
                .putParam("tsm_clickId", "tryAgain");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    private void onRfErrorDialogCancel(DialogInterface dialog, int which) {
        finishActivity();

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "mifareCalibrateFailure")
            .putParam("tsm_clickId", "cancel");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    /**
     * Opens the NFC settings and closes this screen, so calibration does not resume on return.
     */
    private void onNfcErrorDialogRepair(DialogInterface dialog, int which) {
        ViewUtils.openNfcSettings(mActivity);

        finishActivity();

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "mifareCalibrateFailure")
            .putParam("tsm_clickId", "repair");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    private void onRfErrorDialogConfirm(DialogInterface dialog, int which) {
        finishActivity();

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "mifareCalibrateFailure")
                .putParam("tsm_clickId", "finish");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    private void onRfErrorDialogTryAgain(DialogInterface dialog, int which) {
        viewModel.setProgress(true);
        viewModel.startRfConfig(mCardInfo, 0, true);

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "mifareCalibrateFailure")
                .putParam("tsm_clickId", "tryAgain");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    /**
     * Built once and reused. It cannot be cancelled, so the user must pick retry or close. The
     * isShowing check keeps a second click from stacking it.
     */
    private void showFinishDialog() {
        if (finishDialog == null) {
            finishDialog = new AlertDialog.Builder(mActivity)
                    .setCancelable(false)
                    .setTitle(R.string.alert_title_default)
                    .setMessage(R.string.mifare_calibrate_rf_params_fragment_finish_dialog_msg)
                    .setNegativeButton(R.string.mifare_rf_params_calibrated_dialog_negative,
                            (dialog, which) -> onFinishDialogTryAgain(dialog, which))
                    .setPositiveButton(R.string.mifare_calibrate_rf_params_fragment_finish_dialog_positive,
                            (dialog, which) -> onFinishDialogCancel(dialog, which)).create();
        }
        if (!finishDialog.isShowing()) {
            finishDialog.show();
        }
    }

    private void showNfcErrorDialog() {
        if (nfcErrorDialog == null) {
            nfcErrorDialog = new AlertDialog.Builder(mActivity)
                    .setCancelable(false)
                    .setTitle(R.string.mifare_calibrate_rf_params_fragment_rf_error_dialog_title)
                    .setMessage(R.string.mifare_calibrate_rf_params_fragment_nfc_error_dialog_msg)
                    .setNegativeButton(R.string.cancel,
                            (dialog, which) -> onRfErrorDialogCancel(dialog, which))
                    .setPositiveButton(R.string.mifare_calibrate_rf_params_fragment_nfc_error_dialog_positive,
                            (dialog, which) -> onNfcErrorDialogRepair(dialog, which)).create();
        }
        // The RF dialog is dismissed first so the two error dialogs are never shown together.
        if (rfErrorDialog != null && rfErrorDialog.isShowing()) {
            rfErrorDialog.dismissWithoutAnimation();
        }
        if (!nfcErrorDialog.isShowing()) {
            nfcErrorDialog.show();
        }
    }

    private void showRfErrorDialog() {
        if (rfErrorDialog == null) {
            rfErrorDialog = new AlertDialog.Builder(mActivity)
                    .setCancelable(false)
                    .setTitle(R.string.mifare_calibrate_rf_params_fragment_rf_error_dialog_title)
                    .setMessage(R.string.mifare_calibrate_rf_params_fragment_rf_error_dialog_msg)
                    .setNegativeButton(R.string.alert_button_roger,
                            (dialog, which) -> onRfErrorDialogConfirm(dialog, which))
                    .setPositiveButton(R.string.mifare_rf_params_calibrated_dialog_negative,
                            (dialog, which) -> onRfErrorDialogTryAgain(dialog, which)).create();
        }
        // The same mutual exclusion from the other side: any showing NFC dialog is closed first.
        if (nfcErrorDialog != null && nfcErrorDialog.isShowing()) {
            nfcErrorDialog.dismissWithoutAnimation();
        }
        if (!rfErrorDialog.isShowing()) {
            rfErrorDialog.show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dialogs are built on the mActivity and dismissed with the view so they do not outlive it.
        // The action bar unregister pairs with the register in onContentViewCreated.
        if (rfErrorDialog != null && rfErrorDialog.isShowing()) {
            rfErrorDialog.dismiss();
        }
        if (nfcErrorDialog != null && nfcErrorDialog.isShowing()) {
            nfcErrorDialog.dismiss();
        }
        if (finishDialog != null && finishDialog.isShowing()) {
            finishDialog.dismiss();
        }
        // Without this unregister, the action bar would keep coordinating with a scroll view from
        // a destroyed view.
        ActionBar bar = mActivity.getAppCompatActionBar();
        if (bar != null) {
            bar.unregisterCoordinatedScrollView(scrollView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LaunchDoubleClickActivityWorker.scheduleLaunch(mAppContext, 0, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Horizontal footer padding and pager height are re-applied on every resume.
        ViewUtils.setPaddingHorizontal(footerLayout, R.dimen.button_common_horizontal_margin);
        setupGuidePager();
        // Runs after setupGuidePager resets the pager to its placeholder, so the reposted count
        // rebuilds the titles through updateGuidePages.
        viewModel.postConfigSum();
    }

    @Override
    public void onStop() {
        super.onStop();
        LaunchDoubleClickActivityWorker.scheduleLaunch(mAppContext, 0, false);
        // This runs while the fragment is stopped. If it changes the ready data,
        // onCalibrateRequested receives the value only after the fragment is started again.
        viewModel.updateReady();
    }

    private void setupGuidePager() {
        ViewGroup.LayoutParams layoutParams = guidePager.getLayoutParams();
        // The height is 55% of the screen height, e.g. 2400 px gives 1320 px.
        layoutParams.height = (int) (DisplayUtils.getScreenHeight(mAppContext) * 0.55);
        guidePager.setLayoutParams(layoutParams);
        List<String> list = new ArrayList<>();
        // A single empty page acts as a placeholder so the pager has content before the config
        // count arrives.
        list.add("");
        guidePager.setData(list);
    }

    private static class FadePageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(@NonNull View view, float position) {
            // Alpha falls linearly with distance from the centre: 1 for the centred page, 0.5 at
            // half a page, 0 at a full page away.
            view.setAlpha(1 - Math.abs(position));
        }
    }
}
