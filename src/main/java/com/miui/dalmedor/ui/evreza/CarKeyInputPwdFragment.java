/*
 * Collects an eight-digit vehicle pairing code and forwards it, with the card details from the
 * fragment arguments, to CarKeyInputNameActivity. The text watcher hides any error on each edit,
 * while validation runs only when Next is tapped. The fragment registers with EventBus in
 * onViewCreated and unregisters in onDestroyView. A CarKeyOPCompleteEvent sets the flag on the
 * activity-scoped FlagViewModel, and the observer on that flag opens CarKeyListActivity and
 * finishes with result code 3.
 */
package com.miui.dalmedor.ui.evreza;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import tracking.OneTrackHelper;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.eventbus.CarKeyOPCompleteEvent;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.viewmodel.FlagViewModel;
import com.miui.tsmclient.ui.evreza.CarKeyInputNameActivity;

import de.greenrobot.event.EventBus;

import java.util.regex.Pattern;

public class CarKeyInputPwdFragment extends PairingRouterFragment {
    private View headLayout;
    private TextView guideTipView;
    private EditText passwordEdit;
    private TextView errorMsgView;
    private View nextButton;
    private FlagViewModel viewModel;


    /**
     * Uses wide letter spacing (0.4 em) only while the field holds text, so the empty hint keeps
     * normal spacing. Any earlier validation error is hidden as soon as the user types.
     */
    private final TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                passwordEdit.setLetterSpacing(0.4f);
            } else {
                passwordEdit.setLetterSpacing(0);
            }
            errorMsgView.setVisibility(View.GONE);
        }
    };

    /**
     * Passes only when the whole text is exactly eight digits, because matches() tests the full
     * string: "12345678" passes, while "1234567", "123456789" and "1234 5678" fail. An empty field
     * reuses the title string as its error, and any other failure shows the type error.
     */
    private boolean checkPassword() {
        String pwd = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            errorMsgView.setText(R.string.car_key_op_pwd_title);
            errorMsgView.setVisibility(View.VISIBLE);
            return false;
        }
        Pattern p = Pattern.compile("\\d{8}");
        if (!p.matcher(pwd).matches()) {
            errorMsgView.setText(R.string.car_key_op_pwd_type_error);
            errorMsgView.setVisibility(View.VISIBLE);
            return false;
        }
        errorMsgView.setVisibility(View.GONE);
        return true;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.op_pwd_fragment, parent, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Without arguments there is no card data to forward, so the activity is closed before any
        // view lookup, listener or EventBus registration.
        if (args == null) {
            finishActivity();
            return;
        }
        ActionBarUtils.enableHomeAsUp(mActivity);
        headLayout = view.findViewById(R.id.head_layout);
        passwordEdit = headLayout.findViewById(R.id.psd);
        // The eight-character cap is skipped in preview mode, so longer input can be typed there,
        // but checkPassword still rejects it.
        if (!AppEnvironment.isPreviewMode()) {
            passwordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        }
        passwordEdit.addTextChangedListener(passwordWatcher);
        errorMsgView = headLayout.findViewById(R.id.tv_error_msg);
        ImageView cardArt = headLayout.findViewById(R.id.iv_card_art);
        Glide.with(this).load(args.getString("cardArt")).into(cardArt);

        guideTipView = view.findViewById(R.id.guide_tip);
        guideTipView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        guideTipView.setOnClickListener(v -> onGuideClick(args, v));

        nextButton = view.findViewById(R.id.next);
        nextButton.setOnClickListener(v -> onNextClick(args, v));
        // The view model is scoped to the activity rather than this fragment. The observer does
        // not read the Boolean value and navigates on every emission.
        viewModel = new ViewModelProvider(mActivity).get(FlagViewModel.class);
        viewModel.getFlag().observe(mActivity, t -> navigateToCarKeyList(t));
        EventBus.getDefault().register(this);
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "tsm_carKeyInputPW")
                .putParam("tsm_carBrandId", args.getString("vehicleBrandId"));
        OneTrackHelper.track("tsm_dalmeDorFragment",params);
    }

    /**
     * Hands the unchanged arguments to the inherited startPairing as the route that avoids typing
     * a code, then records the click.
     */
    private void onGuideClick(Bundle args, View v) {
        startPairing(args);
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "tsm_carKeyInputPW")
                .putParam("tsm_clickId", "pair from app");
        OneTrackHelper.track("tsm_pageClick",params);
    }

    /**
     * Nothing is sent or tracked unless checkPassword passes. vehicleBrandId is renamed to
     * EXTRA_VEHICLE_BRAND_ID, wireless capabilities and source channel default to an empty string
     * when absent, and the typed text becomes EXTRA_PAIRING_CODE.
     */
    private void onNextClick(Bundle args, View v) {
        boolean checkPassword = checkPassword();
        if (checkPassword) {
            Intent intent = new Intent(mAppContext, CarKeyInputNameActivity.class);
            intent.putExtra("cardArt", args.getString("cardArt"));
            intent.putExtra("EXTRA_WIRELESS_CAPABILITIES", args.getString("EXTRA_WIRELESS_CAPABILITIES", ""));
            intent.putExtra("productName", args.getString("productName"));
            intent.putExtra("invoked_from_wallet", true);
            intent.putExtra("vehicleOEMId", args.getString("vehicleOEMId"));
            intent.putExtra("EXTRA_VEHICLE_BRAND_ID", args.getString("vehicleBrandId"));
            intent.putExtra("EXTRA_PAIRING_CODE", passwordEdit.getText().toString());
            intent.putExtra("pairingConfig", (Parcelable) args.getParcelable("pairingConfig"));
            intent.putExtra("protocolType", args.getString("protocolType"));
            intent.putExtra("tsm_sourceChannel", args.getString("tsm_sourceChannel", ""));
            startForResult(intent, 1);

            OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
            params.putParam("tsm_screenName", "tsm_carKeyInputPW")
                    .putParam("tsm_clickId", "next");
            OneTrackHelper.track("tsm_pageClick",params);
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing CarKeyListActivity forward and finishes the
     * activities above it instead of stacking a new one. Result code 3 is set before finishing so
     * the caller receives it.
     */
    private void navigateToCarKeyList(Boolean success) {
        Intent intent = new Intent(mActivity, CarKeyListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        setResultCode(3);
        finishActivity();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtil.setMarginHorizontal(headLayout, R.dimen.car_key_set_name_horizontal_margin);
        ViewUtil.setMarginHorizontal(guideTipView, R.dimen.button_common_horizontal_margin);
        ViewUtil.setMarginHorizontal(nextButton, R.dimen.button_common_horizontal_margin);
    }

    @Override
    public void onDestroyView() {
        passwordEdit.removeTextChangedListener(passwordWatcher);
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * EventBus delivers this on the main thread, and setting the flag triggers the observer
     * registered in onViewCreated.
     */
    public void onEventMainThread(CarKeyOPCompleteEvent event){
        viewModel.setFlag();
    }
}
