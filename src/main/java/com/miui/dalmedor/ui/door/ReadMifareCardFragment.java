/*
 * Reads a detected Mifare door card over NFC and sends the user on to the card intro screen.
 * handleNfcIntent checks the network and that the tapped tag's UID matches the stored MifareTag
 * before asking the presenter to open the card. The presenter's callbacks move the flow forward:
 * copy-encrypt support leads to probing or polling again, a tag leads to a product query, and
 * products lead to CardIntroActivity with request code 2, whose result is passed on. Failures show
 * non-cancelable dialogs that offer exit or retry. Retry polls again after 200 ms. onDestroy
 * reports the tag type and how the screen was left.
 */
package com.miui.dalmedor.ui.door;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.DoorCardProducts;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.MifareTag;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.presenter.doorcardv3.ReadMifareCardPresenter;
import com.miui.dalmedor.presenter.doorcardv3.DoorCardView;
import com.miui.dalmedor.ui.CardIntroActivity;
import com.miui.dalmedor.util.NetworkUtils;
import com.dalmedor.smartcard.Coder;
import miuix.appcompat.app.AlertDialog;
import mvp.BasePresenter;
import tracking.OneTrackHelper;
import tracking.OneTrackHelper.EventParams;

public class ReadMifareCardFragment extends MifareDetectionFragment implements DoorCardView {
    private ReadMifareCardPresenter presenter;

    private MifareTag mifareTag;

    /**
     * 0 by default, 1 when the user exits the network-error dialog, and 2 when the user exits the
     * inconsistent-card dialog. It is reported in onDestroy.
     */
    private int exitType = 0;

    /**
     * Static accessors used by the anonymous dialog listeners and runnables.
     */
    static ReadMifareCardPresenter getPresenter(ReadMifareCardFragment readMifareCardFragment) {
        return readMifareCardFragment.presenter;
    }

    static void setExitType(ReadMifareCardFragment readMifareCardFragment, int exitType) {
        readMifareCardFragment.exitType = exitType;
    }

    static void retryRead(ReadMifareCardFragment readMifareCardFragment) {
        readMifareCardFragment.schedulePoll();
    }

    /**
     * All fragment arguments are copied first. The extras put afterwards replace any arguments
     * with the same keys, and the product id extra is added only when it is non-empty.
     */
    private void openCardIntro(String productId) {
        Intent intent = new Intent(this.mAppContext, CardIntroActivity.class);
        MifareCardInfo mifareCardInfo = new MifareCardInfo();
        mifareCardInfo.mMifareCardType = 0;
        mifareCardInfo.mCardName = getString(R.string.entrance_card_emulation);
        mifareCardInfo.setProductId(productId);
        Bundle extras = getArguments();
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!TextUtils.isEmpty(productId)) {
            intent.putExtra("extra_door_card_product_id", productId);
        }
        intent.putExtra("card_info", mifareCardInfo);
        intent.putExtra("extra_mifare_tag", this.mifareTag);
        startActivityForResult(intent, 2);
    }

    // Restarts NFC polling after a short delay
    private void schedulePoll() {
        // Assumes the view still exists. Polling restarts on the main thread 200 ms after the
        // call.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                ReadMifareCardFragment.getPresenter(ReadMifareCardFragment.this).startPoll();
            }
        }, 200L);
    }

    @Override
    public void onCardUpdated(ServiceResult sr) {
        // Only failed updates are handled here, so a successful result shows nothing from this
        // callback.
        if (!sr.isSuccess()) {
            postHideProgress();
            // The message comes from ErrorMessages, using the result's code and message. Exit
            // closes the activity and Keep on polls again.
            AlertDialog alertDialog = new AlertDialog.Builder(this.mActivity).setTitle(R.string.door_card_read_error_title).setMessage(ErrorMessages.getErrorMessage(this.mAppContext, sr.code, sr.message)).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ReadMifareCardFragment.this.finishActivity();
                }
            }).setPositiveButton(R.string.keep_on, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ReadMifareCardFragment.retryRead(ReadMifareCardFragment.this);
                }
            }).create();
            // Non-cancelable, so the user must choose exit or continue and cannot dismiss the
            // dialog.
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    @Override
    public void showDoorCardProducts(DoorCardProducts doorCardProducts) {
        postHideProgress();
        // Checked after hiding progress, so a detached fragment still clears the dialog but does
        // not navigate.
        if (!isFragmentActive()) {
            return;
        }
        if (doorCardProducts == null) {
            return;
        }
        // The first product (index 0) is always selected, and its id is sent to the intro screen.
        doorCardProducts.setSelectCardInfo(0);
        openCardIntro(doorCardProducts.getSelectProductId());
    }

    @Override
    public void showProgress() {
        // Hides progress and shows the read-error dialog, with the same exit and keep-on choices
        // as a failed card update.
        postHideProgress();
        AlertDialog alertDialog = new AlertDialog.Builder(this.mActivity).setTitle(R.string.door_card_read_error_title)
                .setMessage(R.string.door_card_read_error_msg)
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ReadMifareCardFragment.this.finishActivity();
                    }
                })
                .setPositiveButton(R.string.keep_on, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ReadMifareCardFragment.retryRead(ReadMifareCardFragment.this);
                    }
                })
                .create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    public void showMifareTag(MifareTag mifareTag) {
        // Replaces the tag read from the arguments with the newly detected one, and then queries
        // products with 0.
        this.mifareTag = mifareTag;
        this.presenter.queryCardProductList(0);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        super.handleActivityResult(requestCode, resultCode, intent);
        // Request code 2 comes from openCardIntro.
        if (requestCode == 2) {
            // RESULT_OK, RESULT_CANCELED and 1 are passed to the caller and close the
            // screen. Any other code keeps it open.
            if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                setResult2(resultCode, intent);
                finishActivity();
            } else if (resultCode == 1) {
                setResult2(1, intent);
                finishActivity();
            }
        }
    }

    @Override
    public void showBanner(ConfigInfo.BannerInfo bannerInfo) {
        // bannerInfo is an inherited field, and loadBanner draws it.
        this.bannerInfo = bannerInfo;
        loadBanner();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The guide image is requested once the view exists, and the presenter answers through
        // showBanner.
        this.presenter.queryGuideImage();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // The tag passed in the arguments is the one that later taps are compared against.
        Bundle extras = getArguments();
        if (extras != null) {
            this.mifareTag = (MifareTag) extras.getParcelable("extra_mifare_tag");
        }
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.read_mifare_card_fragment, viewGroup, false);
    }

    @Override
    public void showError(int errorCode, String errorMsg) {
        if (!isFragmentActive()) {
            return;
        }
        postHideProgress();
        // An empty message falls back to the network error text. Keep on repeats the product query
        // with 0.
        AlertDialog alertDialog = new AlertDialog.Builder(requireContext()).setMessage((TextUtils.isEmpty(errorMsg) ? getString(R.string.error_network) : errorMsg)).setPositiveButton(R.string.keep_on, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ReadMifareCardFragment.getPresenter(ReadMifareCardFragment.this).queryCardProductList(0);
            }
        }).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Exit records exit type 1, sets RESULT_CANCELED and closes.
                ReadMifareCardFragment.setExitType(ReadMifareCardFragment.this, 1);
                ReadMifareCardFragment.this.setResultCode(Activity.RESULT_CANCELED);
                ReadMifareCardFragment.this.finishActivity();
            }
        }).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    protected BasePresenter createPresenter() {
        this.presenter = new ReadMifareCardPresenter();
        return this.presenter;
    }

    @Override
    public void onDestroy() {
        // Tracking runs before super.onDestroy, while the fragment's fields are still set.
        EventParams eventParams = new EventParams();
        eventParams.putParam("tsm_screenName", "checkUserCalTaskAccess");
        MifareTag mifareTag = this.mifareTag;
        // A missing tag is reported as type 2.
        eventParams.putParam("tsm_mifareType", mifareTag == null ? 2 : mifareTag.getMifareType());
        eventParams.putParam("tsm_pageExitedType", this.exitType);
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
        super.onDestroy();
    }

    @Override
    public void showCopyEncryptSupport(boolean isSupported) {
        // With copy-encrypt support the stored tag is probed. Without it, polling restarts after
        // the delay.
        if (isSupported) {
            this.presenter.probeData(this.mifareTag);
        } else {
            schedulePoll();
        }
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // Assumes the layout has R.id.guide_layout. Left, right, start and end margins get the
        // same horizontal size, and the bottom margin is 0.
        View guideLayout = getView().findViewById(R.id.guide_layout);
        ViewGroup.LayoutParams layoutParams = guideLayout.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(getResources().getDimensionPixelSize(R.dimen.nextpay_new_mifare_card_guide_bg_horizontal_margin),
                    getResources().getDimensionPixelSize(R.dimen.nextpay_new_mifare_card_guide_bg_margin_top),
                    getResources().getDimensionPixelSize(R.dimen.nextpay_new_mifare_card_guide_bg_horizontal_margin),
                    0);
            ((ViewGroup.MarginLayoutParams) layoutParams).setMarginStart(getResources().getDimensionPixelSize(R.dimen.nextpay_new_mifare_card_guide_bg_horizontal_margin));
            ((ViewGroup.MarginLayoutParams) layoutParams).setMarginEnd(getResources().getDimensionPixelSize(R.dimen.nextpay_new_mifare_card_guide_bg_horizontal_margin));
            // The changed params must be set again for the layout to apply them.
            guideLayout.setLayoutParams(layoutParams);
        }
        // Reloads the banner after margins change so it fits the new layout.
        loadBanner();
    }

    public void handleNfcIntent(Intent intent) {
        // Needs a network connection before it reads anything, and only shows a toast when there
        // is none.
        if (!NetworkUtils.isNetworkAvailable(this.mAppContext)) {
            Toast.makeText(this.mAppContext, R.string.error_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // Reads the tag stored under the standard NfcAdapter EXTRA_TAG key.
        Tag tag = (Tag) intent.getParcelableExtra("android.nfc.extra.TAG");
        if (tag != null) {
            // The tapped card must be the same one that was detected before
            boolean consistent = TextUtils.equals(Coder.bytesToHexString(tag.getId()), this.mifareTag.getUid());
            if (consistent) {
                // A matching card gets a non-cancelable progress dialog with the data-collection
                // tips, and then the presenter opens the card.
                setProgressCancelable(false);
                showErrorDialog(R.string.door_card_collect_data_tips);
                this.presenter.open();
            } else {
                // Polling is blocked while the mismatch dialog is up. Retry restarts it after the
                // delay, and exit records exit type 2.
                this.presenter.blockPoll();
                AlertDialog alertDialog = new AlertDialog.Builder(this.mActivity).setTitle(R.string.door_card_inconsistent_title)
                        .setMessage(R.string.door_card_inconsistent_tips)
                        .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ReadMifareCardFragment.setExitType(ReadMifareCardFragment.this, 2);
                        ReadMifareCardFragment.this.finishActivity();
                    }
                }).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ReadMifareCardFragment.retryRead(ReadMifareCardFragment.this);
                    }
                }).create();
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        } else {
            // An intent without a tag shows the IO exception tip.
            Toast.makeText(this.mAppContext, R.string.door_card_io_exception_tip, Toast.LENGTH_SHORT).show();
        }
    }
}
