/*
 * Collects an account name to share a car key with, confirms the matching user, and then syncs the
 * key. Confirm validates the input, disables the button and calls shareCarKey with carKeyId. A
 * successful share state shows a dialog with the user's nickname and avatar. Confirming that
 * dialog stores the account hash and a source type in the saved arguments and calls syncCardKey.
 * The key-list state that follows shows a toast and opens CarKeySharingActivity on success. On
 * failure it re-enables the button. The two observers react only to states that are neither idle
 * nor canceled.
 */
package com.miui.dalmedor.ui.evreza;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import app.net.response.UserInfoResponse;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.viewmodel.SharedCarKeyViewModel;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AlertDialog;

public class XiaomiAccountFragment extends ProgressFragment {

    private View mainContentView;
    private ViewGroup accountContainer;
    private EditText accountInput;
    private Button confirmButton;
    private AlertDialog confirmDialog;
    private SharedCarKeyViewModel viewModel;
    /**
     * Filled in onPostCreate. onConfirmClick, saveAccountAndContinue and openCarKeySharing all
     * read it, and saveAccountAndContinue adds keys to it before passing it to syncCardKey.
     */
    private Bundle arguments;

    private boolean isAccountInputValid() {
        String accountName = accountInput.getText().toString();
        if (TextUtils.isEmpty(accountName)) {
            Toast.makeText(mAppContext, R.string.iccoa_xiaomi_account_tip, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void onConfirmClick(View view) {
        if (isAccountInputValid()) {
            // Disabled to block repeat requests. Only the failure branches of the two observers
            // turn it back on.
            confirmButton.setEnabled(false);
            String carKeyId = arguments.getString("carKeyId");
            String account = accountInput.getText().toString();
            viewModel.shareCarKey(carKeyId, account);
        }
    }

    private void onAccountStatus(SharedCarKeyViewModel.ResultState resultState) {
        // Idle and canceled states change nothing on screen.
        if (resultState.isIdle()) {
            return;
        }
        if (resultState.isCanceled()) {
            return;
        }
        if (resultState.isSuccess()) {
            // A successful share state is expected to carry a UserInfo, and the cast fails
            // otherwise.
            showAccountDialog((UserInfoResponse.UserInfo) resultState.getData());
        } else {
            confirmButton.setEnabled(true);
            Toast.makeText(mAppContext, resultState.getMessage(), Toast.LENGTH_SHORT).show();
            // The share state is reset after a failure so the same error is not handled again.
            viewModel.resetShareState();
        }
    }

    private void onSmsStatus(SharedCarKeyViewModel.ResultState resultState) {
        if (resultState.isIdle()) {
            return;
        }
        if (resultState.isCanceled()) {
            return;
        }
        if (resultState.isSuccess()) {
            Toast.makeText(mAppContext, R.string.send_sms_success, Toast.LENGTH_SHORT).show();
            openCarKeySharing();
        } else {
            confirmButton.setEnabled(true);
            Toast.makeText(mAppContext, resultState.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // Unlike the share state, the key-list state is reset after both success and failure.
        viewModel.resetKeyListState();
    }

    private void onDialogCancel(DialogInterface dialog, int which) {
        viewModel.resetShareState();
    }

    private void onDialogConfirm(UserInfoResponse.UserInfo userInfo, DialogInterface dialog, int which) {
        saveAccountAndContinue(userInfo.getAccountIdHash());
    }

    private void saveAccountAndContinue(String sharedAccountIdHash) {
        arguments.putString("sharedAccountIdHash", sharedAccountIdHash);
        // sourceType is set to 1 next to the account hash, and both are read by syncCardKey from
        // the same bundle.
        arguments.putInt("sourceType",1);
        // The share state is reset before syncing, so its observer receives an idle state and
        // ignores it.
        viewModel.resetShareState();
        viewModel.syncCardKey(arguments);
    }

    private void showAccountDialog(UserInfoResponse.UserInfo userInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIcon(R.drawable.xiaomi_logo);
        builder.setTitle(userInfo.getNickName());
        // The message is built from the text currently in the input field, not from the returned
        // user data.
        String msg = getString(R.string.iccoa_xiaomi_account_dialog_content, accountInput.getText().toString());
        builder.setMessage(msg);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> onDialogCancel(dialog, which));
        builder.setPositiveButton(R.string.confirm, (dialog, which) -> onDialogConfirm(userInfo, dialog, which))
                .setCancelable(false);
        confirmDialog = builder.create();
        confirmDialog.show();
        // The avatar is loaded after show(), into the dialog's own icon view. The logo is the
        // placeholder while loading, and caching is enabled for both original and transformed
        // images.
        Glide.with(this).load(userInfo.getAvatar())
                .transform(new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.iccoa_user_account_logo_round_corner)))
                .placeholder(R.drawable.xiaomi_logo)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into((ImageView) confirmDialog.findViewById(android.R.id.icon));
    }

    private void openCarKeySharing() {
        Intent intent = new Intent(mActivity, CarKeySharingActivity.class);
        intent.putExtra("extra_digital_key_id", arguments.getString("carKeyId"));
        intent.putExtra("protocolType", "ICCOA_V2");
        // When CarKeySharingActivity is already in the task, the activities above it are cleared
        // and that instance receives the intent instead of a new one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setActionBarTitle(R.string.iccoa_xiaomi_account_action_bar_title);
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        mainContentView = view.findViewById(R.id.main_content_layout);
        if (actionBar != null) {
            actionBar.registerCoordinatedScrollView(mainContentView);
        }
        accountContainer = view.findViewById(R.id.user_account_container);
        accountInput = accountContainer.findViewById(R.id.account_ed);
        confirmButton = view.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(v -> onConfirmClick(v));

        // The ViewModel is scoped to this fragment, and both observers use the fragment as their
        // lifecycle owner.
        viewModel = new ViewModelProvider(this).get(SharedCarKeyViewModel.class);
        viewModel.getShareLiveData().observe(this, result -> onAccountStatus(result));
        viewModel.getKeyListLiveData().observe(this, result -> onSmsStatus(result));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            finishActivity();
        }
        // Stored for the click and dialog handlers, which read this field rather than calling
        // getArguments.
        arguments = args;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.iccoa_user_account_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        // The dialog is dismissed without animation, and the scroll view registered in
        // onViewCreated is unregistered before the view is destroyed.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismissWithoutAnimation();
        }
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.unregisterCoordinatedScrollView(mainContentView);
        }
        super.onDestroyView();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // The button margin is applied after the base class updates its own margins.
        ViewUtil.setMarginHorizontal(confirmButton, R.dimen.button_common_horizontal_margin);
    }
}
