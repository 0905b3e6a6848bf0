/*
 * Shows one shared car key: its name, validity times, privilege text, an optional copyable sharing
 * password, and a delete button when the screen is not opened from CarKeyNewDetailActivity.
 * onPostCreate reads cardInfo, sharedCardInfo, the caller name and the title from the arguments
 * and wires the termination view model. onViewCreated dereferences cardInfo, so it depends on
 * onPostCreate having run. Deletion flows from the button through a confirmation dialog and an
 * optional settings password check returning via onActivityResult, then to terminate. Its result
 * either finishes with RESULT_OK or shows an error toast.
 */
package com.miui.dalmedor.ui.evreza;

import carkey.ErrorCodes;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;

import tracking.OneTrackHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.Product;
import com.miui.dalmedor.entity.UIConfig;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.CardTypeUtils;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.DatePickerHelper;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.KeyguardUtils;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.vm.CarKeyTerminationViewModel;

import java.lang.reflect.Type;
import java.util.HashMap;

import miuix.appcompat.app.AlertDialog;

public class CarKeySharedKeyDetailFragment extends ProgressFragment {
    /**
     * The key shown, from card_info; its status, flags and times drive the layout.
     */
    private CarKeyCardInfo cardInfo;
    /**
     * From extra_data; it supplies the brand check, the sharing config and the password preference
     * key, and is passed to terminate alongside cardInfo.
     */
    private CarKeyCardInfo sharedCardInfo;
    private Button deleteButton;
    private CarKeyTerminationViewModel viewModel;
    private String fromIntent;
    private final DatePickerHelper.DateFormatter dateFormatter = new CarKeyNewSharingFragment.TimeFormatter();
    /**
     * Replaced by extra_actionbar_title whenever arguments exist; Bundle.getInt gives 0 when that
     * key is missing.
     */
    private int titleResId = R.string.tsm_name;

    @Override
    protected boolean needsNestedScroll() {
        return true;
    }

    @Override
    protected boolean isHorizontalMarginEnabled() {
        return DeviceUtils.isGestureNavigationMode();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        View view = getView();
        // May run before the view exists, in which case there is nothing to adjust.
        if (view == null) {
            return;
        }

        ViewUtil.setMarginHorizontal(view.findViewById(R.id.delete_btn), R.dimen.button_common_horizontal_margin);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent,
                                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.car_key_shared_key_detail, parent, false);
    }

    /**
     * The settings password screen guards deletion only for brands accepted by isSupportedAid on a
     * device KeyguardUtils reports secure. Deletion then waits for request code 1 with RESULT_OK,
     * so backing out keeps the card.
     */
    private void verifyPasswordOrDelete() {
        if (CardTypeUtils.isSupportedAid(sharedCardInfo.getVehicleBrandId()) && KeyguardUtils.isDeviceSecure2(mActivity)) {
            Intent intent_verify_password = new Intent();
            intent_verify_password.setClassName("com.android.settings", "com.android.settings.MiuiConfirmCommonPassword");
            startForResult(intent_verify_password, 1);
        } else {
            deleteCard();
        }
    }

    /**
     * The progress with the deleting text is made non-cancelable, so it stays until onDeleteResult
     * hides it.
     */
    private void deleteCard() {
        showErrorDialog(R.string.deleting);
        setProgressCancelable(false);
        viewModel.terminate(sharedCardInfo, cardInfo);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateTitle();
        TextView cardNameView = view.findViewById(R.id.shared_data_detail_name).findViewById(R.id.key_name);
        cardNameView.setText(cardInfo.getCardName());

        // Cards that are not digital keys show only an end time, relabelled as valid-to, with the
        // start row hidden.
        if (!cardInfo.isDigitalCarKeyCard()) {
            // 标题修改为失效时间
            TextView endTimeLabel = view.findViewById(R.id.start_time_layout).findViewById(R.id.end_time);
            endTimeLabel.setText(getString(R.string.car_key_sharing_new_vaild_to));
            //隐藏生效时间
            view.findViewById(R.id.start_time_layout).findViewById(R.id.start_time).setVisibility(View.GONE);
            view.findViewById(R.id.start_time_layout).findViewById(R.id.start_time_value).setVisibility(View.GONE);
        }

        deleteButton = view.findViewById(R.id.delete_btn);
        // From the detail page the delete button is not wired and validity follows cardInfo's UI
        // config; otherwise validity follows sharedCardInfo's config.
        if (isFromDetailPage()) {
            updateValidityPeriodVisibility(view, cardInfo.getUIConfig());
        } else {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(this::onDeleteClick);
            if (!cardInfo.isVirtualCard())
                deleteButton.setText(R.string.car_key_sharing_detail_delete_record);
            CarKeyCardInfo.SharingConfig sharingConfig = sharedCardInfo.getSharingConfig();
            // The stored password appears only at status 14 when the sharing config requires a
            // password.
            if (cardInfo.getStatus() == 14 && sharingConfig != null && sharingConfig.isSharingPasswordRequired()) {
                View pwdLayout = view.findViewById(R.id.ll_car_key_pwd);
                TextView pwdView = pwdLayout.findViewById(R.id.tv_pwd);
                // 密码 显示
                String AllJsonStr = PreferenceUtils.getString(mAppContext, sharedCardInfo.getKeyId(), "{}");
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, String>>() {}.getType();
                HashMap<String, String> allPwd = gson.fromJson(AllJsonStr, type);
                String pwd = allPwd.getOrDefault(cardInfo.getKeyId(), "");
                if (!TextUtils.isEmpty(pwd)) {
                    pwdLayout.setVisibility(View.VISIBLE);
                    pwdView.setText(pwd);
                    View copyView = pwdLayout.findViewById(R.id.iv_pwd_copy);
                    copyView.setOnClickListener(v -> copyPassword(pwd, v));
                }
            }
            updateValidityPeriodVisibility(view, sharedCardInfo.getUIConfig());
        }

        ((TextView) view.findViewById(R.id.permission_label)).setText(R.string.car_key_shared_key_detail_friend);

        TextView startTimeView = view.findViewById(R.id.start_time_value);
        TextView endTimeView = view.findViewById(R.id.end_time_value);
        TextView permissionView = view.findViewById(R.id.permission_title);
        TextView permissionDesc = view.findViewById(R.id.permission_desc);

        // Only digital keys fill the start time, matching the rows hidden above. Both times are
        // parsed with "yyyy-MM-dd HH:mm:ss" and shown through TimeFormatter.
        if (cardInfo != null && cardInfo.isDigitalCarKeyCard())
            startTimeView.setText(dateFormatter.formatTime(DateUtils.convertTime(cardInfo.getValidFrom(), "yyyy-MM-dd HH:mm:ss")));
        endTimeView.setText(dateFormatter.formatTime(DateUtils.convertTime(cardInfo.getValidTo(), "yyyy-MM-dd HH:mm:ss")));
        permissionView.setText(cardInfo.getPrivilege().getDescription());
        permissionDesc.setText(cardInfo.getPrivilege().getLongDescription());
    }

    /**
     * Returns an empty string when the card or its product is null, for use as a tracking value.
     */
    private String getProductName(CarKeyCardInfo cardInfo) {
        String productName = "";
        if (cardInfo == null)
            return productName;
        Product product = cardInfo.getProduct();
        if (product == null)
            return productName;
        return product.getProductName();
    }

    /**
     * True only at status 4, for digital and other cards alike.
     */
    private boolean isActiveDigitalCard() {
        if (cardInfo.isDigitalCarKeyCard()) {
            return cardInfo.getStatus() == 4;
        } else {
            return cardInfo.getStatus() == 4;
        }
    }

    /**
     * Virtual cards are never removable. Digital keys are removable at status 3 or 4, and other
     * cards also at 7.
     */
    private boolean isRemovable() {
        if (!cardInfo.isVirtualCard()) {
            if (cardInfo.isDigitalCarKeyCard())
                return cardInfo.getStatus() == 4 || cardInfo.getStatus() == 3;
            return cardInfo.getStatus() == 3 || cardInfo.getStatus() == 4 || cardInfo.getStatus() == 7;
        } else {
            return false;
        }
    }

    private boolean isFromDetailPage() {
        return TextUtils.equals(fromIntent, "CarKeyNewDetailActivity");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            cardInfo = args.getParcelable("card_info");
            fromIntent = args.getString("key_intent_from");
            titleResId = args.getInt("extra_actionbar_title");
            sharedCardInfo = args.getParcelable("extra_data");
        }
        // Scoped to and observed by this fragment, so results stop arriving once it is destroyed.
        viewModel = new ViewModelProvider(this).get(CarKeyTerminationViewModel.class);
        viewModel.getResultData().observe(this, result -> onDeleteResult(result));

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "tsm_carKeyShareDatails");
        // The tracked brand comes from cardInfo when opened from the detail page, otherwise from
        // sharedCardInfo.
        params.putParam("tsm_carBrandName", getProductName(isFromDetailPage() ? cardInfo : sharedCardInfo));
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            deleteCard();
        }
    }

    /**
     * Progress is hidden in both outcomes; a failure stays on this screen with a toast for
     * result.code.
     */
    private void onDeleteResult(ServiceResult result) {
        postHideProgress();
        if (result.isSuccess()) {
            setResultCode(Activity.RESULT_OK);
            finishActivity();
        } else {
            Toast.makeText(mActivity, ErrorCodes.getErrorText(mActivity, result.code), Toast.LENGTH_SHORT).show();
        }
    }


    private void onDeleteClick(View v) {
        showDeleteDialog();
        //埋点：通用事件
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "tsm_carKeyShareDatails")
                .putParam("tsm_clickId", "deleteCard");
        OneTrackHelper.track("tsm_pageClick",params);
    }

    /**
     * The local titleResId shadows the action bar title field. For non-virtual cards, a removable
     * card gets the default title with the fail message, otherwise the pending pair is used.
     * Virtual cards switch to the default title and fail message only at status 4. Confirming
     * continues with verifyPasswordOrDelete.
     */
    private void showDeleteDialog() {
        int titleResId = R.string.car_key_sharing_key_delete_dialog_title;
        int messageResId = R.string.car_key_sharing_key_delete_dialog_msg;
        if (!cardInfo.isVirtualCard()) {
            if (isRemovable()) {
                titleResId = R.string.alert_title_default;
                messageResId = R.string.car_key_sharing_key_fail_delete_dialog_msg;
            } else {
                titleResId = R.string.car_key_sharing_key_pending_delete_dialog_title;
                messageResId = R.string.car_key_sharing_key_pending_delete_dialog_msg;
            }
        } else {
            if (isActiveDigitalCard()) {
                titleResId = R.string.alert_title_default;
                messageResId = R.string.car_key_sharing_key_fail_delete_dialog_msg;
            }
        }

        new AlertDialog.Builder(mActivity)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    verifyPasswordOrDelete();
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Copies the password as plain text with a null label, then confirms with a toast.
     */
    private void copyPassword(String pwd, View view) {
        ClipboardManager clipboard = (ClipboardManager) getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, pwd);
        clipboard.setPrimaryClip(clip);
        ViewUtil.showToastFromResource(mAppContext, R.string.card_record_copy_success);
    }

    /**
     * From the detail page the title is fixed; otherwise the title taken from the arguments is
     * used.
     */
    private void updateTitle() {
        ActionBar actionBar =  mActivity.getAppCompatActionBar();
        if (actionBar != null) actionBar.setTitle(
                isFromDetailPage() ?
                        R.string.car_key_sharing_page_title_other :
                        titleResId);
    }

    /**
     * With a null UIConfig the group keeps its layout visibility.
     */
    private void updateValidityPeriodVisibility(View view, UIConfig uiConfig) {
        View validityPeriodGroup = view.findViewById(R.id.validity_period_group);
        if(uiConfig != null) {
            validityPeriodGroup.setVisibility(uiConfig.isShowValidityPeriod() ? View.VISIBLE : View.GONE);
        }

    }
}
