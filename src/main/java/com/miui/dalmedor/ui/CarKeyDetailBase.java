/*
 * Base for a car key detail screen that runs inside a CarKeyDetailFragment host and borrows its
 * context, activity, dialogs and navigation. The constructor calls the subclass's initView.
 * bindCard stores the card, builds a status helper, and then calls onCardBound. Deleting goes from
 * a confirm dialog to an optional lock screen password check, then to deleteCard, which asks the
 * TerminateCardViewModel to terminate the card; the result comes back through LiveData to
 * onTerminateResult. observeViewModel must run before any delete, because viewModel stays null
 * until it does.
 */
package com.miui.dalmedor.ui;

import carkey.CarKeyStatusHelper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import tracking.OneTrackHelper;
import tracking.OneTrackHelper.EventParams;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.entity.Product;
import com.miui.dalmedor.entity.carkey.CCCCarKeyStatus;
import com.miui.dalmedor.entity.carkey.ICCOACarKeyStatus;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.evreza.CarKeyDetailFragment;
import com.miui.dalmedor.ui.evreza.CarKeySharedKeyDetailActivity;
import com.miui.dalmedor.ui.evreza.CarKeySharingActivity;
import com.miui.dalmedor.ui.evreza.CarKeyUASettingActivity;
import com.miui.dalmedor.ui.traditionalcarkey.CarKeyRenameActivity;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.dalmedor.util.CardTypeUtils;
import com.miui.dalmedor.util.KeyguardUtils;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.TerminateCardViewModel;

import miuix.appcompat.app.AlertDialog;

public abstract class CarKeyDetailBase {
    /**
     * Set to true when the rename screen returns RESULT_OK with data, even if that data holds no
     * card; nothing in this class sets it back to false.
     */
    public boolean renamed = false;
    protected TerminateCardViewModel viewModel;
    private final CarKeyDetailFragment host;
    private CarKeyCardInfo cardInfo;
    /**
     * Stays null when the bound card is neither a digital nor an ICCOA car key, or when no card
     * has been bound yet.
     */
    private CarKeyStatusHelper statusHolder;
    /**
     * Holds the last background that was actually applied, and 0 until then, so refreshBackground
     * does nothing before a successful applyBackground.
     */
    private int backgroundRes;
    protected LinearLayout menuContainer;
    private final String faqLabel;

    public CarKeyDetailBase(ViewStub stub, CarKeyDetailFragment host) {
        this.host = host;
        faqLabel = host.getResources().getString(R.string.car_key_detail_menu_faq);
        // initView runs from this base constructor, so any subclass fields set in their
        // declarations or in the subclass constructor are not yet assigned when it executes.
        initView(stub);
    }

    private void openLink(String link, String title, View item) {
        // A null link does nothing. Empty links are filtered earlier by populateMenu for the
        // intro, privacy and agreement items.
        if (link == null) {
            return;
        }
        NextPayNavigator.openHybrid(getHost(), link, title);
    }

    private void onDeleteConfirmed(DialogInterface dialog, int button) {
        checkPasswordAndDelete();
    }

    private void onFaqClicked(View view) {
        openFaq();
    }

    private void onTerminateResult(ServiceResult result) {
        Context context = getHost().getContext();
        // Returns without any feedback once the fragment is detached and has no context.
        if (context == null) return;
        if (result.isSuccess()) {
            getHost().hideProgress();
            ViewUtils.showToastFromResource(context, R.string.car_key_detail_terminate_car_key_success);
            getHost().setResultCode(Activity.RESULT_OK);
            getHost().finishActivity();
        } else {
            getHost().postHideProgress();
            String message = context.getString(R.string.car_key_detail_terminate_car_key_failed);
            if (!NetworkUtils.isNetworkAvailable(context)) {
                message = context.getString(R.string.no_network_error);
            } else if (!TextUtils.isEmpty(result.message)) {
                message = result.message;
            }
            ViewUtils.showToast(getHost().getContext(), message);
        }
    }

    private void checkPasswordAndDelete() {
        FragmentActivity activity = host.getActivity();
        // All three conditions must hold for the password prompt. For example, an unsupported
        // brand id, a missing activity, or a device with no secure lock each skip straight to
        // deleteCard with no confirmation.
        if (CardTypeUtils.isSupportedAid(cardInfo.getVehicleBrandId()) && activity != null && KeyguardUtils.isDeviceSecure2(activity)) {
            // Ask the system to confirm the lock screen password before deleting
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.MiuiConfirmCommonPassword");
            // Request code 2 marks the password confirmation result that comes back to the host
            // fragment.
            host.startActivityForResult(intent, 2);
        } else {
            deleteCard();
        }
    }

    private SingleLineItemView createMenuItem(Activity activity, String text, String link) {
        SingleLineItemView item = (SingleLineItemView) LayoutInflater.from(activity)
                .inflate(R.layout.traditional_car_key_detail_item, null, false);
        item.setKey(text);
        // Clicking the item opens its link, with the item's own text used as the page title.
        item.setItemClickListener(view -> openLink(link, text, view));
        return item;
    }

    private void deleteCard() {
        Context context = getHost().getContext();
        if (context == null) {
            return;
        }
        // The deleting dialog serves as the progress indicator and is made cancelable. When there
        // is no network it is hidden again right away, and neither terminate nor tracking happens.
        getHost().showErrorDialog(R.string.deleting);
        getHost().setProgressCancelable(true);
        if (!NetworkUtils.isNetworkAvailable(context)) {
            getHost().postHideProgress();
            Toast.makeText(context, R.string.no_network_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Needs observeViewModel to have run first. The outcome arrives asynchronously in
        // onTerminateResult, not as a return value.
        viewModel.terminate(cardInfo);
        EventParams eventParams = new EventParams();
        eventParams.putParam("tsm_screenName", "tsm_carKeyManagement").putParam("tsm_clickId", "deleteCard");
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    private void startDetailActivity(Class<? extends BaseActivity> activityClazz) {
        Intent intent = new Intent(host.getContext(), activityClazz);
        // Every detail screen gets the same card under "card_info" plus a fixed origin marker.
        intent.putExtra("card_info", getCardInfo());
        intent.putExtra("key_intent_from", "CarKeyNewDetailActivity");
        host.startActivity(intent);
    }

    protected boolean canModifyName() {
        // With no card bound, renaming is allowed but sharing is not.
        return cardInfo != null ? cardInfo.isSupportToModifyName() : true;
    }

    protected boolean canShare() {
        return cardInfo != null ? cardInfo.isSupportToShare() : false;
    }

    protected boolean isUaSupported() {
        return cardInfo.isUASupported();
    }

    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Request code 1 comes from openRename.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            renamed = true;// cardName changed
            CarKeyCardInfo tempCarkeyCardInfo = (CarKeyCardInfo) data.getParcelableExtra("card_info");
            if (tempCarkeyCardInfo != null) {
                // Only the name is copied from the returned card into the bound card; all other
                // fields stay as they were before refreshUi redraws.
                cardInfo.mCardName = tempCarkeyCardInfo.getCardName();
                refreshUi();
            }
        }
    }

    public void onDeleteClick() {
        deleteCard();
    }

    public void refreshBackground() {
        applyBackground(backgroundRes);
    }

    protected void applyBackground(int backgroundRes) {
        // Zero means no background. Like the detached-activity case, it returns without recording
        // anything.
        if (backgroundRes == 0) {
            return;
        }
        Activity activity = getHost().getActivity();
        if (activity == null) {
            return;
        }
        Drawable background = ResourcesCompat.getDrawable(getHost().getResources(), backgroundRes, null);
        if (background instanceof BitmapDrawable) {
            BitmapDrawable drawable = (BitmapDrawable) background;
            // CLAMP stretches the bitmap's edge pixels instead of repeating the image when the
            // window is larger than the bitmap.
            drawable.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        activity.getWindow().setBackgroundDrawable(background);
        this.backgroundRes = backgroundRes;
    }

    protected void shareCard() {
        startDetailActivity(CarKeySharingActivity.class);
        EventParams eventParams = new EventParams();
        eventParams.putParam("tsm_screenName", "tsm_carKeyManagement").putParam("tsm_clickId", "share");
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    public void bindCard(CarKeyCardInfo cardInfo) {
        this.cardInfo = cardInfo;
        // The digital check comes first, so a card that reports both types gets the CCC status
        // helper.
        if (cardInfo.isDigitalCarKeyCard()) {
            statusHolder = new CarKeyStatusHelper(new CCCCarKeyStatus(cardInfo));
        } else if (cardInfo.isICCOACarKeyCard()) {
            statusHolder = new CarKeyStatusHelper(new ICCOACarKeyStatus((ICCOACarKeyCardInfo) cardInfo));
        }
        // Called after statusHolder is set, so subclasses can use getStatusHolder inside
        // onCardBound.
        onCardBound(cardInfo);
    }

    protected void showDeleteDialog() {
        FragmentActivity activity = getHost().getActivity();
        if (activity != null) {
            new AlertDialog.Builder(activity).setTitle(R.string.car_key_detail_delete)
                    .setMessage(R.string.car_key_detail_delete_dialog_content)
                    .setPositiveButton(R.string.car_key_detail_dialog_ok, (dialog, which) -> onDeleteConfirmed(dialog, which))
                    .setNegativeButton(R.string.car_key_detail_dialog_cancel, null)
                    .show();
        }
    }

    protected abstract void refreshUi();

    protected abstract void onCardBound(CardInfo cardInfo);

    public abstract void initView(ViewStub stub);

    protected CarKeyCardInfo getCardInfo() {
        return cardInfo;
    }

    protected Product getProduct() {
        // Needs a bound card, as do getCardName and isUaSupported.
        return cardInfo.getProduct();
    }

    protected CarKeyStatusHelper getStatusHolder() {
        return statusHolder;
    }

    protected CarKeyDetailFragment getHost() {
        return host;
    }

    protected String getCardName() {
        return cardInfo.getCardName();
    }

    protected void openFaq() {
        NextPayNavigator.openHybrid(host, "https://faq.wallet.example/carkeys", faqLabel);
        EventParams eventParams = new EventParams();
        eventParams.putParam("tsm_screenName", "tsm_carKeyManagement").putParam("tsm_clickId", "FAQ");
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    protected void openSharedKeyDetail() {
        startDetailActivity(CarKeySharedKeyDetailActivity.class);
    }

    protected void openRename() {
        Context context = host.getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CarKeyRenameActivity.class);
        intent.putExtra("card_info", cardInfo);
        // Request code 1 is matched in onActivityResult to pick up the new name.
        host.startActivityForResult(intent, 1);
    }

    protected void openAuthSettings() {
        // Only digital car keys open the authentication settings, under request code 0. Other card
        // types get neither navigation nor a tracking event.
        if (cardInfo.isDigitalCarKeyCard()) {
            getHost().startActivityForResult(CarKeyUASettingActivity.newIntent(getHost().getContext(), cardInfo.getCardId(), cardInfo.getUserAuthenticationPolicy()), 0);
            EventParams eventParams = new EventParams();
            eventParams.putParam("tsm_screenName", "tsm_carKeyManagement").putParam("tsm_clickId", "authenticationMethodSetting");
            OneTrackHelper.track("tsm_pageClick", eventParams);
        }
    }

    /**
     * Appends items in a fixed order: intro, FAQ, privacy, then agreement. The container is never
     * cleared first, so calling this twice adds duplicates.
     */
    protected void populateMenu() {
        Product product = getProduct();
        FragmentActivity activity = getHost().getActivity();
        if (activity == null) {
            return;
        }

        String productIntroLink = product.getIntroLink();
        if (!TextUtils.isEmpty(productIntroLink)) {
            menuContainer.addView(createMenuItem(activity, product.getIntroName(), productIntroLink));
        }

        // The FAQ item is always added, so once the activity is present the container ends up with
        // at least one child and is shown.
        SingleLineItemView faq = createMenuItem(activity, activity.getString(R.string.car_key_detail_menu_faq), "https://faq.wallet.example/carkeys");
        // Also routes plain view clicks to openFaq, which records the FAQ tracking event as well
        // as opening the page.
        faq.setOnClickListener(view -> onFaqClicked(view));
        menuContainer.addView(faq);
        String privacy = product.getPrivacyPolicy();
        if (!TextUtils.isEmpty(privacy)) {
            menuContainer.addView(createMenuItem(activity, activity.getString(R.string.car_key_detail_privacy), privacy));
        }
        String agreement = product.getUserAgreement();
        if (!TextUtils.isEmpty(agreement)) {
            menuContainer.addView(createMenuItem(activity, activity.getString(R.string.car_key_detail_user_agreement), agreement));
        }
        menuContainer.setVisibility(menuContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        menuContainer.setVisibility(menuContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    protected void observeViewModel() {
        // The ViewModel is scoped to the host fragment and observed with the fragment as lifecycle
        // owner, so results are delivered only while the host is active.
        viewModel = new ViewModelProvider(getHost()).get(TerminateCardViewModel.class);
        viewModel.getResultLiveData().observe(getHost(), result -> onTerminateResult(result));
    }

    protected boolean isCardActive() {
        boolean result = false;
        // With no card bound, the card is reported as inactive.
        if (cardInfo != null) {
            if (cardInfo.isICCOACarKeyCard()) {
                // ICCOA cards count as active at status 3 and all other card types at status 1.
                // For example, status 3 on a digital card gives false.
                result = cardInfo.getStatus() == 3;
            } else {
                result = cardInfo.getStatus() == 1;
            }
        }
        return result;
    }

    protected boolean isOwner() {
        return cardInfo != null ? cardInfo.isOwnerType() : false;
    }

    protected boolean isEvreZaActive() {
        // Only digital car keys can pass. For example, status 14 returns true for a digital card
        // but false for an ICCOA card.
        if (!cardInfo.isDigitalCarKeyCard()) {
            return false;
        }
        int status = cardInfo.getStatus();
        return status == 1
                || status == 2
                || status == 14;
    }

    public abstract void onResume();

    public abstract void onReceiveIntent(Intent intent);
}
