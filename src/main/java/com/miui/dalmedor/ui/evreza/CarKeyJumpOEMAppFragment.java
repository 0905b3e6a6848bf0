/*
 * Routes a car-key pairing flow whose state comes from an activity-scoped PairingViewModel started
 * from the fragment arguments. A prompt state shows a guide whose next button opens the password
 * screen with request code 2. A pairing state either opens that screen directly with request code
 * 1 or shows the jump-to-app notice and hands the merged extras to the base class's startPairing.
 * Query results show an error panel whose retry reissues the brand query. Every path out ends
 * through onFlowFinished, which may also remove the task.
 */
package com.miui.dalmedor.ui.evreza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import tracking.OneTrackHelper;

import com.miui.dalmedor.R;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.PairingViewModel;

public class CarKeyJumpOEMAppFragment extends PairingRouterFragment {
    private PairingViewModel jumpViewModel;
    private View guideLayout;
    private View errorLayout;
    private View jumpToOemView;

    @Override
    protected void onFlowFinished() {
        // Missing arguments are read as an empty bundle, so removeTaskForRootActivity defaults to
        // false and only the activity finishes.
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        if (arguments.getBoolean("removeTaskForRootActivity", false)) {
            mActivity.finishAndRemoveTask();
        } else {
            this.finishActivity();
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.car_key_jump_oem_app, container, false);
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // Margins apply only once the guide is bound and visible; before onViewCreated,
        // guideLayout is still null.
        if (guideLayout == null || guideLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        ViewUtils.setMarginHorizontal(guideLayout.findViewById(R.id.head_layout), R.dimen.car_key_set_name_horizontal_margin);
        ViewUtils.setMarginHorizontal(guideLayout.findViewById(R.id.next), R.dimen.button_common_horizontal_margin);
        ViewUtils.setMarginHorizontal(guideLayout.findViewById(R.id.iv_guide_layout), R.dimen.car_key_jump_guide_bg_margin_horizontal);
    }

    private void startOemActivity(int requestCode, Bundle extras) {
        Intent intent = new Intent(mActivity, CarKeyOPPwdActivity.class);
        intent.putExtras(extras);
        startForResult(intent, requestCode);
    }

    private void onNextClick(PairingViewModel.PairingState state, Bundle arguments, View v) {
        // The state's extras are merged with the arguments; request code 2 marks the guide path
        // for onActivityResult.
        Bundle extras = state.mergeExtras(arguments);
        startOemActivity(2, extras);

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "tsm_carKeyInstruction")
                .putParam("tsm_clickId", "next");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    private void onRetryClick(Bundle arguments, View v) {
        // Retry reuses vehicleBrandId from the arguments; loadOemGuide hides the error panel
        // before querying.
        loadOemGuide(arguments.getString("vehicleBrandId"));
    }

    private void onGuideLoaded(Bundle arguments, PairingViewModel.PairingState state) {
        hideProgress();
        // A non-prompt state keeps the progress indicator up while the flow waits for the next
        // state.
        if (state.isPromptUi()) {
            guideLayout.setVisibility(View.VISIBLE);
            ((TextView) guideLayout.findViewById(R.id.title)).setText(state.getPairingConfig().getOPGuideTitle());
            ((TextView) guideLayout.findViewById(R.id.desc)).setText(state.getPairingConfig().getOPGuideDesc());
            guideLayout.findViewById(R.id.next).setOnClickListener(v -> onNextClick(state, arguments, v));
            OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
            params.putParam("tsm_screenName", "tsm_carKeyInstruction")
                    .putParam("tsm_carBrandId", arguments.getString("vehicleBrandId"));
            OneTrackHelper.track("tsm_dalmeDorFragment", params);
        } else {
            showProgress();
        }
    }

    private void onJumpResult(Bundle arguments, PairingViewModel.PairingState state) {
        hideProgress();
        // Direct pairing opens the password screen with request code 1. Otherwise the title is
        // reset and the base class continues pairing with the merged extras.
        if (state.isPairingDirect()) {
            Bundle extras = state.mergeExtras(arguments);
            startOemActivity(1, extras);
        } else {
            ActionBarUtils.resetTitleAndHomeAsUp(mActivity, false);
            jumpToOemView.setVisibility(View.VISIBLE);
            startPairing(state.mergeExtras(arguments));
        }
    }

    private void onErrorLoaded(ServiceResult result) {
        errorLayout.setVisibility(View.VISIBLE);
        ((TextView) errorLayout.findViewById(R.id.error_description)).setText(result.message);
        hideProgress();
    }

    private void loadOemGuide(String brandId) {
        errorLayout.setVisibility(View.GONE);
        jumpViewModel.queryVehicleBrand(brandId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // From the guide (2), a cancel keeps the guide so next can be pressed again.
        // Any other result is passed back and ends the flow. From direct pairing (1), every result
        // is passed back. Other codes go to the base class.
        if (requestCode == 2) {
            if (resultCode != Activity.RESULT_CANCELED) {
                setResult2(resultCode, data);
                onFlowFinished();
                return;
            }
            return;
        }
        if (requestCode == 1) {
            setResult2(resultCode, data);
            onFlowFinished();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAccountBound() {
        // Binding an account ends the flow the same way as a finished pairing.
        onFlowFinished();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = this.getArguments();
        // Without arguments nothing can be routed, so the activity finishes and no views or
        // observers are set up.
        if (arguments == null) {
            this.finishActivity();
        } else {
            ActionBarUtils.enableHomeAsUp(mActivity);
            guideLayout = view.findViewById(R.id.guide_layout);
            errorLayout = view.findViewById(R.id.error_layout);
            errorLayout.findViewById(R.id.button_retry).setOnClickListener(v -> onRetryClick(arguments, v));
            jumpToOemView = view.findViewById(R.id.tv_jump_to_oem_app);
            // The view model and observers use the activity scope, so the state survives view
            // recreation.
            jumpViewModel = new ViewModelProvider(mActivity).get(PairingViewModel.class);

            jumpViewModel.getPromptState().observe(mActivity, result -> onGuideLoaded(arguments, result));
            jumpViewModel.getPairingState().observe(mActivity, result -> onJumpResult(arguments, result));
            jumpViewModel.getQueryResult().observe(mActivity, result -> onErrorLoaded(result));

            // Pairing starts only on first creation; after recreation the activity-scoped view
            // model already holds the flow.
            if (savedInstanceState == null) {
                jumpViewModel.startPairingFromBundle(arguments);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed and ends the whole flow instead of popping this fragment.
        onFlowFinished();
        return true;
    }
}
