/*
 * Shows a door card that is backed up in the cloud and lets the user either restore it to the
 * device or delete the backup. onCreate reads the card product from the arguments, and initViews
 * later draws its card art. Add opens the card intro screen for a result: an OK result is passed
 * up to the host activity, and a failure that carries data opens a failure result screen. Delete
 * asks for confirmation, then calls the view model, whose observed result either returns the
 * product with a deleted flag or shows a toast. Without network, an error layout takes the place
 * of the card and its buttons until retry finds the network again.
 */
package com.miui.dalmedor.ui.door;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DoorCardProduct;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.ResultInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.CardIntroActivity;
import com.miui.dalmedor.ui.result.TransitResultActivity;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.CloudMifareCardBackupViewModel;

import card.action.FinishOnlyActionHandler;
import miuix.appcompat.app.AlertDialog;

/**
 * mAppContext, mActivity, mCardInfo, setResult2 and finishActivity are not declared here, so they
 * are inherited.
 */
public class CloudMifareCardBackupFragment extends BaseCardFragment {
    /**
     * Matched in handleActivityResult to pick out the card intro result.
     */
    private static final int REQ_CODE_CARD_INTRO = 10;

    /**
     * Created in onCreate and scoped to this fragment. Its delete data is observed with the
     * fragment as the lifecycle owner.
     */
    private CloudMifareCardBackupViewModel viewModel;
    /**
     * Stays null when the fragment has no arguments. The title and card-art code check for that,
     * but the add, delete-confirm and issue-failure paths expect it to be set.
     */
    private DoorCardProduct cardProduct;
    private View backgroundImageLayout;
    private ImageView backgroundImage;
    private View foregroundImageLayout;
    private Button deleteCloudCardButton;
    private Button addCloudCardButton;
    private View errorLayout;

    /**
     * Built on the first delete click and reused after that. onDestroy dismisses it if it is still
     * showing.
     */
    private AlertDialog dialog;

    /**
     * Checked in onViewCreated. Returning true makes the action bar title come from the card
     * product.
     */
    protected boolean isShowingTitle() {
        return true;
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // The two card image layouts use the card margin, and the two buttons below use the common
        // button margin.
        ViewUtils.setMarginHorizontal(backgroundImageLayout, R.dimen.item_card_margin_horizontal);
        ViewUtils.setMarginHorizontal(foregroundImageLayout, R.dimen.item_card_margin_horizontal);
        ViewUtils.setMarginHorizontal(deleteCloudCardButton, R.dimen.button_common_horizontal_margin);
        ViewUtils.setMarginHorizontal(addCloudCardButton, R.dimen.button_common_horizontal_margin);
    }

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Nothing is attached to the container here. It only supplies the layout parameters for
        // the inflated root.
        return inflater.inflate(R.layout.cloud_mifare_card_backup_fragment, container, /*attachToRoot*/false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so it can only show the error layout. A later resume with the
        // network back does not hide it; only the retry button does.
        if (!NetworkUtils.isNetworkAvailable(mAppContext)) {
            showErrorLayout();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The same product is sent back in the delete result and copied into the intro
            // screen's card info.
            cardProduct = (DoorCardProduct) bundle.getParcelable("door_card_product");
        }
        viewModel = new ViewModelProvider(this).get(CloudMifareCardBackupViewModel.class);
        // LiveData only delivers while the fragment is at least started, so a delete result that
        // arrives in the background waits until the fragment is visible.
        viewModel.getDeleteData().observe(this, this::handleDeleteResult);
    }

    protected void updateActionBarTitle() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            // Falls back to the generic emulation title when there is no product or its name is
            // empty. For example, a product with the name "" still shows the fallback.
            actionBar.setTitle(cardProduct != null && !TextUtils.isEmpty(cardProduct.getName()) ? cardProduct.getName() : getString(R.string.entrance_card_emulation));
        }
    }

    private void handleDeleteResult(ServiceResult result) {
        // Hides the loading message from onDeleteConfirmed before either outcome is handled.
        postHideProgress();
        if (result.isSuccess()) {
            Intent data = new Intent();
            // The caller gets RESULT_OK with isDeleteCloudCard=true and the same product. This
            // differs from the intro path in handleActivityResult, which passes the intro screen's
            // own data up unchanged.
            data.putExtra("isDeleteCloudCard", true);
            data.putExtra("door_card_product", cardProduct);
            setResult2(Activity.RESULT_OK, data);
            finishActivity();
        } else {
            // On failure the screen stays open and shows the service's message.
            ViewUtils.showToast(mAppContext, result.message);
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing before super keeps the dialog from outliving the activity window it belongs
        // to.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views must be bound here, because onResume may call showErrorLayout, which reads
        // them.
        initViews(view);
        if (isShowingTitle()) {
            updateActionBarTitle();
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Only results for the intro request are handled here. The base class still sees every
        // result first.
        if (requestCode == REQ_CODE_CARD_INTRO) {
            if (resultCode == Activity.RESULT_OK) {
                mActivity.setResult(resultCode, data);
                finishActivity();
            } else if (data != null) {
                // The code defaults to -1 when the intro screen did not set one. ErrorMessages
                // turns the code and description into the text passed to the failure screen.
                int errorCode = data.getIntExtra("result_code", -1);
                String errorDesc = data.getStringExtra("result_msg");
                showIssueFailure(ErrorMessages.getErrorMessage(mAppContext, errorCode, errorDesc));
            }
        }
    }

    private void showErrorLayout() {
        // Replaces the card and both buttons with the error layout. hideErrorLayout reverses each
        // of these five visibility changes.
        errorLayout.setVisibility(View.VISIBLE);
        deleteCloudCardButton.setVisibility(View.GONE);
        addCloudCardButton.setVisibility(View.GONE);
        backgroundImageLayout.setVisibility(View.GONE);
        foregroundImageLayout.setVisibility(View.GONE);
    }

    private void initViews(@NonNull View view) {
        backgroundImageLayout = view.findViewById(R.id.background_image_layout);
        foregroundImageLayout = view.findViewById(R.id.foreground_image_layout);
        backgroundImage = view.findViewById(R.id.background);
        deleteCloudCardButton = view.findViewById(R.id.delete_cloud_card_btn);
        deleteCloudCardButton.setOnClickListener(this::onDeleteClick);
        addCloudCardButton = view.findViewById(R.id.add_cloud_card_btn);
        addCloudCardButton.setOnClickListener(this::onAddClick);
        if (cardProduct != null) {
            // The placeholder shows until the art loads. With no product, nothing is loaded and
            // the layout's own image stays.
            Glide.with(mAppContext)
                    .load(cardProduct.getCardArt())
                    .placeholder(mAppContext.getDrawable(R.drawable.mifare_card_face2))
                    .into(backgroundImage);
        }
        errorLayout = view.findViewById(R.id.error_layout);
        view.findViewById(R.id.button_retry).setOnClickListener(this::onRetryClick);
    }

    private void onDeleteClick(View v) {
        showDeleteDialog();
    }

    private void onAddClick(View v) {
        openCardIntro();
    }

    private void onRetryClick(View v) {
        // Retry hides the error layout only if the network is back. Otherwise the click leaves
        // everything as it was.
        if (NetworkUtils.isNetworkAvailable(mAppContext)) {
            hideErrorLayout();
        }
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // The confirm dialog is closed before the loading message opens, and the delete result
        // later comes back through handleDeleteResult.
        dialog.dismiss();
        showMessageDialog(getString(R.string.handle_loading));
        viewModel.deleteBackup(cardProduct.getCid());
    }

    private void openCardIntro() {
        Intent intent = new Intent(mAppContext, CardIntroActivity.class);
        // The intro screen gets a card info built from the product's name, product id, cloud cid,
        // card type and business id, with download support turned on.
        MifareCardInfo info = new MifareCardInfo();
        info.mCardName = cardProduct.getName();
        info.setProductId(cardProduct.getProductId());
        info.setCloudCid(cardProduct.getCid());
        info.mMifareCardType = cardProduct.getCardType();
        info.setBusinessId(cardProduct.getBusinessId());
        info.setSupportDownload(true);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // All of the original arguments go along as well, so the intro screen receives both
            // that bundle and card_info.
            intent.putExtras(arguments);
        }
        intent.putExtra("card_info", info);
        startActivityForResult(intent, REQ_CODE_CARD_INTRO);
        // Passing zero for both animations turns off the transition for this launch.
        getActivity().overridePendingTransition(0, 0);
    }

    private void hideErrorLayout() {
        errorLayout.setVisibility(View.GONE);
        deleteCloudCardButton.setVisibility(View.VISIBLE);
        addCloudCardButton.setVisibility(View.VISIBLE);
        backgroundImageLayout.setVisibility(View.VISIBLE);
        foregroundImageLayout.setVisibility(View.VISIBLE);
    }

    private void showDeleteDialog() {
        // The dialog is built lazily and then kept, so later clicks reuse the same instance and
        // its confirm handler.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(mActivity)
                    .setTitle(getString(R.string.delete_backup_dialog_title))
                    .setMessage(getString(R.string.delete_mifare_cloud_backup_dialog_msg))
                    .setPositiveButton(R.string.confirm, this::onDeleteConfirmed)
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }
        // Set before every show, so a tap outside the dialog never cancels it.
        dialog.setCanceledOnTouchOutside(false);
        // Guards against a second click while the dialog is already up.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void showIssueFailure(String errorDesc) {
        // The inherited card info is created only if it is missing, and then it receives the
        // product id before being packed.
        if (mCardInfo == null) {
            mCardInfo = new MifareCardInfo();
        }
        ((MifareCardInfo) mCardInfo).mProductId = cardProduct.getProductId();
        Intent intent = new Intent(mAppContext, TransitResultActivity.class);
        // The result screen is set up with FinishOnlyActionHandler's class name, the failure icon
        // and text, and the mapped error text as its detail.
        ResultInfo resultInfo = new ResultInfo.Builder(FinishOnlyActionHandler.class.getName())
                .setCardInfo(mCardInfo)
                .setTitle(getString(R.string.entrance_card_emulation))
                .setResultIconRes(R.drawable.icon_mifare_issued_failed)
                .setContentStrRes(R.string.nextpay_door_card_issued_failed)
                .setContentColorRes(R.color.nextpay_transit_result_success_content_color)
                .setContentDetail(errorDesc)
                .setOpBtnTextStrRes(R.string.paynext_result_success_footer_op_btn_txt)
                .setBtnResLayoutId(R.layout.paynext_result_button_warning)
                .setNeedQueryBg()
                .build();
        intent.putExtra("key_result_info", resultInfo);
        // The same card info goes both inside the result info and as its own card_info extra.
        intent.putExtra("card_info", mCardInfo);
        startActivity(intent);
        // Closes right after starting the result screen, so this screen is not left under it.
        finishActivity();
    }
}
