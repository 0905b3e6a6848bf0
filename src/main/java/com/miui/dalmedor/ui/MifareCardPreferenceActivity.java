/*
 * Shows the settings screen for one stored MIFARE door card. The screen covers the card face and
 * name, an optional companion app, cloud backup and its deletion, card deletion, rename,
 * quick-card settings, RF calibration and extra links taken from the product config. onCreate
 * takes the card from saved state or the launching intent and registers LiveData observers on two
 * view models before it builds the views. User actions call into those view models, and their step
 * and result streams drive the progress dialogs, toasts and row visibility. The cardInfo object is
 * shared state: its flags are changed in place, and it is replaced after a rename. cardChanged
 * records a delete or rename so that leaving the screen reports RESULT_OK.
 */
package com.miui.dalmedor.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DoorCardProduct;
import com.miui.dalmedor.entity.DoorCardProductConfigItem;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.quick.DoubleClickActivity;
import com.miui.dalmedor.ui.settings.SwipingCardSettingsActivity;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.ui.widget.MifareCardConfigView;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.tsmclient.util.PhoneNumberUtils2;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.SanitizedUrl;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.viewmodel.CloudMifareCardBackupViewModel;
import com.miui.dalmedor.viewmodel.MifareCardPreferenceViewModel;

import miuix.appcompat.app.AlertDialog;

import tracking.OneTrackHelper;

import java.util.List;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

public class MifareCardPreferenceActivity extends BaseActivity {
    private View settingRootLayout;
    private LinearLayout contactCustomerLayout;
    private ImageView cardImage;
    private TextView cardNameText;
    private TextView cardDescText;
    private Button deleteCardButton;
    private Button appButton;
    private TextView appTitleText;
    private TextView appSummaryText;
    private ImageView cardLogo;
    private Button deleteBackupButton;
    private View backupLayout;
    private View calibrateLayout;
    /**
     * Fragment dialogs for a running backup and for general progress. updateProgressDialog
     * resolves them by field, then by fragment tag, then by building a new one.
     */
    private AlertDialogFragment backupDialog;
    private AlertDialogFragment progressDialog;
    private AlertDialogFragment deleteCardDialog;
    private MifareCardInfo cardInfo;
    /**
     * Product metadata from the intent, which may be null. It feeds the companion-app section and
     * the extra config items.
     */
    private DoorCardProduct doorCardProduct;
    private MifareCardPreferenceViewModel cardViewModel;
    private CloudMifareCardBackupViewModel backupViewModel;
    private AlertDialog writeDialog;
    private AlertDialog calibratedDialog;
    private AlertDialog errorDialog;
    private AlertDialogFragment deleteBackupDialog;
    /**
     * Set after a rename or a delete. onBackPressed and the home button then return RESULT_OK
     * instead of the default result.
     */
    private boolean cardChanged = false;

    /**
     * Built on first use. The dismiss listener clears the field, so every later call builds a new
     * fragment whose message has the card's current name.
     */
    private void showDeleteBackupDialog() {
        if (this.deleteBackupDialog == null) {
            this.deleteBackupDialog = new AlertDialogFragment.Builder(1).setTitle(getString(R.string.delete_backup_dialog_title)).setMessage(getString(R.string.delete_backup_dialog_msg, this.cardInfo.mCardName)).setRestorable(false).build();
            this.deleteBackupDialog.setOnDismissListener(dialog -> onDeleteBackupDismissed(dialog));
            AlertDialogFragment alertDialogFragment = this.deleteBackupDialog;
            alertDialogFragment.setNegativeButtonRes(R.string.cancel, null);
            alertDialogFragment.setPositiveButtonRes(R.string.confirm, (dialog, id) -> onDeleteBackupConfirmed(dialog, id));
        }
        // A fragment that is already added must not be shown again, so a second tap while it is
        // open does nothing.
        if (this.deleteBackupDialog.isAdded()) {
            return;
        }
        DialogUtils.showDialogAllowingStateLoss(this.deleteBackupDialog, getSupportFragmentManager(), "miuix");
    }

    /**
     * The dialog is cached until a rename, when onActivityResult drops it so that the message is
     * rebuilt with the new name. Confirming only starts the deletion; the progress and the outcome
     * arrive through onDeleteCardStep and onDeleteCardResult.
     */
    private void showDeleteCardDialog() {
        if (this.deleteCardDialog == null) {
            this.deleteCardDialog = new AlertDialogFragment.Builder(1).setTitle(getString(R.string.delete_backup_dialog_title)).setMessage(getString(R.string.entrance_card_delete_alert_msg, this.cardInfo.mCardName)).setRestorable(false).build();
            this.deleteCardDialog.setNegativeButtonRes(R.string.cancel, null);
            this.deleteCardDialog.setPositiveButtonRes(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    cardViewModel.startDeleteCard(cardInfo);
                }
            });
        }
        if (this.deleteCardDialog.isShowing()) {
            return;
        }
        DialogUtils.showDialogAllowingStateLoss(this.deleteCardDialog, getSupportFragmentManager(), "miuix");
    }

    private enum DialogKind {
        PROGRESS, BACKUP
    }

    private enum DialogAction {
        SHOW, DISMISS
    }

    /**
     * Finds the dialog for the kind in three steps: the field, then the fragment manager by tag,
     * then a new non-cancelable builder-type-2 dialog. The tag lookup lets a dialog that survived
     * activity recreation be reused and dismissed rather than left showing. The tag is the simple
     * class name plus the enum name, for example "MifareCardPreferenceActivityPROGRESS".
     */
    private void updateProgressDialog(DialogKind dialogKind, DialogAction actionType) {
        AlertDialogFragment progressDialog = null;
        switch (dialogKind) {
            case PROGRESS:
                progressDialog = this.progressDialog;
                if (progressDialog == null) {
                    this.progressDialog = (AlertDialogFragment) ViewUtil.findFragmentByTag(this, getClass().getSimpleName() + DialogKind.PROGRESS.name());
                    progressDialog = this.progressDialog;
                    if (progressDialog == null) {
                        this.progressDialog = new AlertDialogFragment.Builder(2).setCancelable(false).setMessage(getString(R.string.handle_loading)).build();
                        progressDialog = this.progressDialog;
                    }
                }
                break;
            case BACKUP:
                progressDialog = this.backupDialog;
                if (progressDialog == null) {
                    this.backupDialog = (AlertDialogFragment) ViewUtil.findFragmentByTag(this, getClass().getSimpleName() + DialogKind.BACKUP.name());
                    progressDialog = this.backupDialog;
                    if (progressDialog == null) {
                        this.backupDialog = new AlertDialogFragment.Builder(2).setCancelable(false).setMessage(getString(R.string.backup_progress_msg)).build();
                        progressDialog = this.backupDialog;
                    }
                }
                break;
        }
        // Both kinds always resolve to a dialog, so this only guards a kind with no case above.
        if (progressDialog == null) {
            return;
        }
        switch (actionType) {
            case DISMISS:
                // DISMISS does nothing unless isActive reports true. It dismisses with state loss
                // allowed, so it can run after onSaveInstanceState.
                if (progressDialog.isActive()) {
                    progressDialog.dismissAllowingStateLoss();
                    return;
                }
                return;
            case SHOW:
                // Skips a second add when SHOW arrives while the dialog is already attached.
                if (progressDialog.isAdded()) {
                    return;
                }
                // Uses the same tag as the lookup above, so a recreated activity can find this
                // fragment again.
                DialogUtils.showDialogAllowingStateLoss(progressDialog, getSupportFragmentManager(), getClass().getSimpleName() + dialogKind.name());
                return;
            default:
                return;
        }
    }

    /**
     * Returns the root view found in initViews, so it is null until initViews has run.
     */
    @Override
    protected ViewGroup getContentContainer() {
        return (ViewGroup) this.settingRootLayout;
    }

    /**
     * Expects cardInfo and cardViewModel to be set already, because it reads card flags throughout
     * and calls checkCard. It wires each action row to its dialog, activity or view-model call,
     * and at the end builds the product's extra config items.
     */
    private void initViews() {
        this.settingRootLayout = findViewById(R.id.mifare_more_setting_root_rl);
        this.contactCustomerLayout = findViewById(R.id.contact_customer_ll);
        this.cardImage = (ImageView) findViewById(R.id.more_setting_img);
        this.cardNameText = (TextView) findViewById(R.id.more_setting_name);
        this.cardDescText = (TextView) findViewById(R.id.more_setting_desc);
        bindCardInfo();
        this.deleteCardButton = (Button) findViewById(R.id.delete_card);
        ViewUtil.setForceDarkAllowed(this.deleteCardButton, false);
        this.deleteCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                showDeleteCardDialog();
            }
        });
        View renameButton = findViewById(R.id.rename_card);
        // Rename is offered only for customizable cards.
        renameButton.setVisibility(this.cardInfo.isCustomizable() ? View.VISIBLE : View.GONE);
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                openRenameActivity();
            }
        });
        findViewById(R.id.set_quick_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                openSwipingCardSettings();
            }
        });
        // The quick-card row is hidden while the card is still being applied.
        if (this.cardInfo.isApplying()) {
            findViewById(R.id.set_quick_card).setVisibility(View.GONE);
        }
        this.appTitleText = (TextView) findViewById(R.id.title_tv);
        this.appSummaryText = (TextView) findViewById(R.id.summary);
        this.cardLogo = (ImageView) findViewById(R.id.iv_card_logo);
        this.appButton = (Button) findViewById(R.id.btn_card_app);
        this.deleteBackupButton = (Button) findViewById(R.id.delete_backup);
        // The button keeps its layout visibility when there is no backup.
        if (this.cardInfo.isBackedUp()) {
            this.deleteBackupButton.setVisibility(View.VISIBLE);
        }
        // The tap only opens the confirmation and records a tracking event. Deletion starts only
        // from onDeleteBackupConfirmed.
        this.deleteBackupButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(android.view.View view) {
                showDeleteBackupDialog();
                OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
                eventParams.putParam("tsm_screenName", "mifareMoreOperation").putParam("tsm_clickId", "mifareBackup");
                OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
            }
        });
        ViewUtil.setForceDarkAllowed(this.appButton, false);
        this.backupLayout = findViewById(R.id.mifare_backup);
        ((TextView) findViewById(R.id.right_text)).setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(android.view.View view) {
                // The backed-up flag is set before the request is sent. onBackupResult resets
                // it when the request fails.
                cardInfo.setBackedUp(true);
                backupViewModel.backupCard(cardInfo);
            }
        });
        // The backup row shows only for a card that supports backup and has no backup yet. For a
        // card that is supported and backed up, the row is hidden and the delete-backup button is
        // shown instead.
        if (this.cardInfo.isSupportBackup() && !this.cardInfo.isBackedUp()) {
            this.backupLayout.setVisibility(View.VISIBLE);
        } else {
            this.backupLayout.setVisibility(View.GONE);
        }
        // calibrateLayout must be assigned before checkCard runs, because onCalibrateStatusResult
        // changes its visibility.
        this.calibrateLayout = findViewById(R.id.mifare_calibrate_rf_layout);
        this.cardViewModel.checkCard(this.cardInfo);
        this.calibrateLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(android.view.View view) {
                // Type 1 cards need their sectors written before calibration can start
                if (cardInfo.mMifareCardType == 1 && !cardInfo.hasSectorOverwritten()) {
                    showWriteDialog();
                } else if (!PreferenceUtils.getBoolean(MifareCardPreferenceActivity.this, String.format("rf_card_calibrated_%1$s", cardInfo.getCardId()), false)) {
                    openCalibrateActivity();
                } else {
                    showCalibratedDialog();
                }
                OneTrackHelper.EventParams build = new OneTrackHelper.EventParams();
                build.putParam("tsm_screenName", "mifareMoreOperation").putParam("tsm_clickId", "mifareCalibration");
                OneTrackHelper.track("tsm_pageClick", build);
            }
        });
        // Extra items appear only when the product has a config with a non-empty list. The
        // existing children are removed first so they are not added twice.
        if (this.doorCardProduct != null && this.doorCardProduct.getProductConfig() != null && !CollectionUtils.isListEmpty(this.doorCardProduct.getProductConfig().getMoreItemList())) {
            List<DoorCardProductConfigItem> moreItemList = this.doorCardProduct.getProductConfig().getMoreItemList();
            this.contactCustomerLayout.removeAllViews();
            for (int i = 0; i < moreItemList.size(); i++) {
                final DoorCardProductConfigItem configItem = moreItemList.get(i);
                // Null entries are skipped, so the number of rows can be smaller than the list
                // size.
                if (configItem != null) {
                    MifareCardConfigView cardConfigView = new MifareCardConfigView(this);
                    cardConfigView.setConfigTitle(configItem.getItemName());
                    cardConfigView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (configItem == null) {
                                return;
                            }
                            // The item's type picks the action. Action launches an app package,
                            // web opens the hybrid intent with the URL and the door-card title,
                            // scheme opens a VIEW intent on the link, and phone dials the item
                            // content. Any other type does nothing.
                            if (configItem.isTypeOfAction()) {
                                AppUtils.launchApp(MifareCardPreferenceActivity.this, configItem.getItemLinkPkgName());
                            } else if (configItem.isTypeOfWeb()) {
                                Intent intent = new Intent("com.miui.nextpay.intent.action.HYBRID");
                                intent.setPackage("com.miui.nextpay");
                                intent.putExtra("com.miui.sdk.hybrid.extra.URL", configItem.getItemLink());
                                intent.putExtra("default_title", getString(R.string.door_card_title));
                                // A negative request code means no result is delivered back to
                                // onActivityResult.
                                startActivityForResult(intent, -1);
                            } else if (configItem.isTypeOfScheme()) {
                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(configItem.getItemLink()));
                                startActivity(intent);
                            } else if (configItem.isTypeOfPhone()) {
                                PhoneNumberUtils2.dialNumber(MifareCardPreferenceActivity.this, configItem.getItemContent());
                            }
                        }
                    });
                    this.contactCustomerLayout.addView(cardConfigView);
                }
            }
        }
    }

    /**
     * Card-backup deletion uses the general progress dialog, while a backup uses its own dialog
     * with the backup message. Each START shows the matching dialog and each FINISH dismisses it.
     */
    private void onBackupStep(CloudMifareCardBackupViewModel.BackupStep step) {
        switch (step) {
            case STEP_DELETE_BACKUP_START:
                updateProgressDialog(DialogKind.PROGRESS, DialogAction.SHOW);
                break;
            case STEP_BACKUP_START:
                updateProgressDialog(DialogKind.BACKUP, DialogAction.SHOW);
                break;
            case STEP_DELETE_BACKUP_FINISH:
                updateProgressDialog(DialogKind.PROGRESS, DialogAction.DISMISS);
                break;
            case STEP_BACKUP_FINISH:
                updateProgressDialog(DialogKind.BACKUP, DialogAction.DISMISS);
                break;
        }
    }

    /**
     * Sets the backed-up flag from the result, which undoes the early true set by the backup tap
     * when the request fails. On success the delete-backup button replaces the backup row. On
     * failure without network only a toast appears; otherwise the error dialog shows the server
     * message, or the default text when that message is empty.
     */
    private void onBackupResult(ServiceResult result) {
        this.cardInfo.setBackedUp(result.isSuccess());
        if (result.isSuccess()) {
            ViewUtil.showToast(this, getString(R.string.backup_succeeded));
            this.deleteBackupButton.setVisibility(View.VISIBLE);
            this.backupLayout.setVisibility(View.GONE);
        } else if (!NetworkUtils.isNetworkAvailable(this)) {
            ViewUtil.showToastFromResource(this, R.string.no_network_error);
        } else {
            showBackupError(TextUtils.isEmpty(result.message) ? getString(R.string.backup_failed) : result.message);
        }
    }

    /**
     * On success the delete-backup button is hidden and the backup row comes back if backup is
     * supported. On failure a toast appears only when there is a message. cardInfo keeps the false
     * flag set in onDeleteBackupConfirmed.
     */
    private void onDeleteBackupResult(ServiceResult result) {
        if (result.isSuccess()) {
            ViewUtil.showToast(this, getString(R.string.delete_backup_success));
            this.deleteBackupButton.setVisibility(View.GONE);
            if (this.cardInfo.isSupportBackup()) {
                this.backupLayout.setVisibility(View.VISIBLE);
            }
        } else if (!TextUtils.isEmpty(result.message)) {
            ViewUtil.showToast(this, result.message);
        }
    }

    /**
     * Card deletion shares the PROGRESS dialog with backup deletion. Both flows therefore use the
     * same fragment and tag.
     */
    private void onDeleteCardStep(MifareCardPreferenceViewModel.DeleteCardStep step) {
        switch (step) {
            case STEP_DELETE_CARD_START:
                updateProgressDialog(DialogKind.PROGRESS, DialogAction.SHOW);
                break;
            case STEP_DELETE_CARD_FINISH:
                updateProgressDialog(DialogKind.PROGRESS, DialogAction.DISMISS);
                break;
        }
    }

    /**
     * A result that arrives while the activity is finishing is ignored.
     */
    private void onDeleteCardResult(ServiceResult result) {
        if (isFinishing()) {
            return;
        }
        if (result.isSuccess()) {
            ViewUtil.showToastFromResource(this, R.string.entrance_card_delete_success);
            Intent data = new Intent();
            // Action 0 and the deleted card's info let the caller identify which card was removed.
            data.putExtra("action", 0);
            data.putExtra("card_info", this.cardInfo);
            this.cardChanged = true;
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        // The toast text comes from ErrorMessages using the result code, with the result message
        // passed in as well.
        ViewUtil.showToast(this, ErrorMessages.getMessage(this, result.code, result.message));
    }

    /**
     * The checkCard result decides whether the calibration row is shown at all.
     */
    private void onCalibrateStatusResult(ServiceResult result) {
        this.calibrateLayout.setVisibility(result.isSuccess() ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs after the view model confirms the sector write started by onWriteSucceed. On success
     * the card is marked overwritten, so the next calibration tap skips the write dialog, and
     * calibration opens at once.
     */
    private void onSectorOverwriteResult(ServiceResult result) {
        if (result.isSuccess()) {
            this.cardInfo.setSectorOverwritten(true);
            openCalibrateActivity();
            return;
        }
        ViewUtil.showToast(this, ErrorMessages.getMessage(this, result.code, result.message));
    }

    /**
     * Clears the stored calibrated flag before calibration opens again. When the user returns,
     * refreshCalibrateStatus in onResume shows the calibrated label only if the flag was stored
     * again.
     */
    private void onCalibrateConfirmed(DialogInterface dialog, int id) {
        PreferenceUtils.putBoolean(this, String.format("rf_card_calibrated_%1$s", this.cardInfo.getCardId()), false);
        openCalibrateActivity();
    }

    /**
     * Confirm handler of the backup error dialog; it only closes the dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Starts the card-issuing flow again for this card through DoubleClickActivity with the
     * "blankCardIssuing" source, then records a tracking event.
     */
    private void onWriteRetry(DialogInterface dialog, int id) {
        startActivity(DoubleClickActivity.createIntent(this, this.cardInfo.getCardId(), "blankCardIssuing", false));

        OneTrackHelper.EventParams build = new OneTrackHelper.EventParams();
        build.putParam("tsm_screenName", "mifareMoreOperation").putParam("tsm_clickId", "upDatingContinue");
        OneTrackHelper.track("tsm_pageClick", build);
    }

    /**
     * The user reports that the write succeeded. The view model is told, and its answer reaches
     * onSectorOverwriteResult, which opens calibration.
     */
    private void onWriteSucceed(DialogInterface dialog, int id) {
        this.cardViewModel.notifySectorWritten(this.cardInfo);
        OneTrackHelper.EventParams build = new OneTrackHelper.EventParams();
        build.putParam("tsm_screenName", "mifareMoreOperation").putParam("tsm_clickId", "upDatingSuccess");
        OneTrackHelper.track("tsm_pageClick", build);
    }

    /**
     * Dropping the reference makes the next showDeleteBackupDialog call build a new dialog.
     */
    private void onDeleteBackupDismissed(DialogInterface dialog) {
        this.deleteBackupDialog = null;
    }

    /**
     * Clears the backed-up flag before the delete request is sent. onDeleteBackupResult does not
     * set it back on failure.
     */
    private void onDeleteBackupConfirmed(DialogInterface dialog, int id) {
        this.cardInfo.setBackedUp(false);
        this.backupViewModel.deleteBackup(this.cardInfo.getCloudCid());
    }

    /**
     * Built once and cached until onDestroy. The negative button calibrates again through
     * onCalibrateConfirmed, and the positive "exit" button has no listener, so it only closes the
     * dialog.
     */
    private void showCalibratedDialog() {
        if (this.calibratedDialog == null) {
            this.calibratedDialog = new AlertDialog.Builder(this).setTitle(R.string.alert_title_default).setMessage(R.string.mifare_rf_params_calibrated_dialog).setNegativeButton(R.string.mifare_rf_params_calibrated_dialog_negative, (dialog, id) -> onCalibrateConfirmed(dialog, id)).setPositiveButton(R.string.exit, null).create();
            this.calibratedDialog.setCancelable(true);
        }
        if (this.calibratedDialog.isShowing()) {
            return;
        }
        this.calibratedDialog.show();
    }

    /**
     * Request code 1 is the one onActivityResult checks to pick up the renamed card.
     */
    private void openRenameActivity() {
        Intent intent = new Intent(this, (Class<?>) MifareCardRenameActivity.class);
        intent.putExtra("card_info", this.cardInfo);
        startActivityForResult(intent, 1);
    }

    /**
     * After a successful rename, the returned card replaces cardInfo and the header is bound
     * again. The cached delete dialog is dropped so its message shows the new name, and
     * cardChanged makes leaving the screen report RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            this.cardChanged = true;
            this.cardInfo = (MifareCardInfo) data.getParcelableExtra("card_info");
            this.deleteCardDialog = null;
            bindCardInfo();
        }
    }

    /**
     * Runs on screen layout changes so that the two bottom buttons get the common horizontal
     * margin again.
     */
    private void updateButtonMargins() {
        ViewUtil.setMarginHorizontal(this.deleteBackupButton, R.dimen.button_common_horizontal_margin);
        ViewUtil.setMarginHorizontal(this.deleteCardButton, R.dimen.button_common_horizontal_margin);
    }

    /**
     * When the card changed, finishes with RESULT_OK and no data; otherwise it falls back to the
     * default back handling.
     */
    @Override
    public void onBackPressed() {
        if (this.cardChanged) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        super.onBackPressed();
    }

    /**
     * The null check covers being called before the logo view is bound. The default transport icon
     * shows while the image loads and stays if loading fails.
     */
    private void loadCardLogo(String logoUrl) {
        if (this.cardLogo != null) {
            ((RequestBuilder) Glide.with(this).load(SanitizedUrl.create(logoUrl)).placeholder(R.drawable.ic_transport_default)).into(this.cardLogo);
        }
    }

    /**
     * Shows the calibrated label when the per-card flag is set and an empty text otherwise. It
     * runs from onResume, so it reflects changes made while the calibration screen was open.
     */
    private void refreshCalibrateStatus() {
        ((TextView) this.calibrateLayout.findViewById(R.id.right_content)).setText(PreferenceUtils.getBoolean(this, String.format("rf_card_calibrated_%1$s", this.cardInfo.getCardId()), false) ? getString(R.string.mifare_calibrate_rf_params_item_right_text) : "");
    }

    /**
     * The order matters: the card is read first, the observers are registered next, and the views
     * are built last. initViews calls checkCard, and its result must find the observer already
     * attached.
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.noOp(this);
        setContentView(R.layout.mifare_card_preference);
        this.backupViewModel = new ViewModelProvider(this).get(CloudMifareCardBackupViewModel.class);
        if (getIntent() != null) {
            // A card kept in saved state is preferred, because onSaveInstanceState stores the
            // current object, including a renamed card and changed flags. The intent's copy is
            // used on a first launch.
            if (savedInstanceState == null || savedInstanceState.getParcelable("card_info") == null) {
                this.cardInfo = getIntent().getParcelableExtra("card_info");
            } else {
                this.cardInfo = savedInstanceState.getParcelable("card_info");
            }
            this.doorCardProduct = getIntent().getParcelableExtra("mifare_door_card_product");
        } else {
            LogUtil.error("MifareCardPreferenceActivity CardInfo is null");
            setResult(RESULT_CANCELED);
            finish();
        }
        this.backupViewModel.getStepData().observe(this, this::onBackupStep);
        this.backupViewModel.getBackupData().observe(this, this::onBackupResult);
        this.backupViewModel.getDeleteData().observe(this, this::onDeleteBackupResult);
        // Both view models come from ViewModelProvider, so they survive configuration changes and
        // their LiveData replays the last value to the new observers.
        this.cardViewModel = new ViewModelProvider(this).get(MifareCardPreferenceViewModel.class);
        this.cardViewModel.observeDeleteStep().observe(this, this::onDeleteCardStep);
        this.cardViewModel.observeDeleteResult().observe(this, this::onDeleteCardResult);
        this.cardViewModel.observeCheckResult().observe(this, this::onCalibrateStatusResult);
        this.cardViewModel.observeWriteResult().observe(this, this::onSectorOverwriteResult);
        initViews();
        bindAppInfo();
    }

    /**
     * Built once; the message is replaced each time the dialog opens. If the dialog is already
     * showing, the call returns and the new message is not shown.
     */
    private void showBackupError(String msg) {
        if (this.errorDialog == null) {
            this.errorDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.backup_failed)).setMessage(msg).setPositiveButton(R.string.confirm, (dialog, id) -> dismissDialog(dialog, id)).create();
        }
        this.errorDialog.setCanceledOnTouchOutside(false);
        if (this.errorDialog.isShowing()) {
            return;
        }
        this.errorDialog.setMessage(msg);
        this.errorDialog.show();
    }

    /**
     * Does nothing when cardInfo is null. Otherwise it loads the card art, using the default card
     * face as placeholder, and sets the name and the product name. onActivityResult calls it again
     * after a rename.
     */
    private void bindCardInfo() {
        MifareCardInfo cardInfo = this.cardInfo;
        if (cardInfo != null) {
            ((RequestBuilder) Glide.with(this).load(SanitizedUrl.create(cardInfo.mCardArt)).placeholder(R.drawable.mifare_card_face1)).into(this.cardImage);
            this.cardNameText.setText(this.cardInfo.mCardName);
            this.cardDescText.setText(this.cardInfo.getProductName());
        }
    }

    /**
     * Closes the plain dialogs and the delete-backup fragment still held in fields before the
     * activity is destroyed, and clears the references.
     */
    @Override
    protected void onDestroy() {
        Dialog dialog = this.errorDialog;
        if (dialog != null && dialog.isShowing()) {
            this.errorDialog.dismiss();
            this.errorDialog = null;
        }
        AlertDialogFragment alertDialogFragment = this.deleteBackupDialog;
        if (alertDialogFragment != null) {
            alertDialogFragment.dismissAllowingStateLoss();
            this.deleteBackupDialog = null;
        }
        AlertDialog writeAlert = this.writeDialog;
        if (writeAlert != null) {
            writeAlert.dismiss();
            this.writeDialog = null;
        }
        AlertDialog calibratedAlert = this.calibratedDialog;
        if (calibratedAlert != null) {
            calibratedAlert.dismiss();
            this.calibratedDialog = null;
        }
        super.onDestroy();
    }

    /**
     * The toolbar home button ends the screen directly instead of going through onBackPressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // Same rule as onBackPressed: RESULT_OK only when the card changed, otherwise
        // RESULT_CANCELED.
        setResult(this.cardChanged ? RESULT_OK : RESULT_CANCELED);
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshCalibrateStatus();
    }

    /**
     * Stores the current card so that a recreated activity keeps a rename and flag changes made on
     * this screen.
     */
    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("card_info", this.cardInfo);
    }

    @Override
    public void onScreenLayoutChanged() {
        super.onScreenLayoutChanged();
        updateButtonMargins();
    }

    /**
     * Asks whether writing the card data worked. Retry starts issuing again, and succeed reports
     * the write to the view model. The dialog is cached until onDestroy.
     */
    private void showWriteDialog() {
        if (this.writeDialog == null) {
            this.writeDialog = new AlertDialog.Builder(this).setTitle(R.string.blank_card_common_dialog_title).setMessage(R.string.mifare_calibrate_rf_params_write_data_dialog_msg).setNegativeButton(R.string.blank_card_write_confirm_dialog_btn_retry, (dialog, id) -> onWriteRetry(dialog, id)).setPositiveButton(R.string.blank_card_write_confirm_dialog_btn_succeed, (dialog, id) -> onWriteSucceed(dialog, id)).create();
            this.writeDialog.setCancelable(true);
        }
        if (this.writeDialog.isShowing()) {
            return;
        }
        this.writeDialog.show();
    }

    /**
     * Passes the current card so the calibration screen works on the same card object.
     */
    private void openCalibrateActivity() {
        Intent intent = new Intent();
        intent.setClass(this, CalibrateMifareRfParamsActivity.class);
        intent.putExtra("card_info", this.cardInfo);
        startActivity(intent);
    }

    /**
     * The source-channel extra tells the settings screen which entry opened it.
     */
    private void openSwipingCardSettings() {
        Intent intent = new Intent(this, SwipingCardSettingsActivity.class);
        intent.putExtra("extra_source_channel", "dalmedor");
        startActivity(intent);
    }

    /**
     * The app section is filled only when the product has both a package name and an app name. The
     * button label depends on whether the package is installed, but the click launches the package
     * in both cases.
     */
    private void bindAppInfo() {
        DoorCardProduct doorCardProduct2 = this.doorCardProduct;
        if (doorCardProduct2 == null || TextUtils.isEmpty(doorCardProduct2.getAppPkgName()) || TextUtils.isEmpty(this.doorCardProduct.getAppName())) {
            return;
        }
        this.appTitleText.setText(this.doorCardProduct.getAppName());
        this.appSummaryText.setText(this.doorCardProduct.getAppDesc());
        loadCardLogo(this.doorCardProduct.getAppIconUrl());
        bindAppButton(AppUtils.isPackageInstalled(this, this.doorCardProduct.getAppPkgName()));
        this.appButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.launchApp(MifareCardPreferenceActivity.this, doorCardProduct.getAppPkgName());
            }
        });
    }

    /**
     * Makes the button visible, showing "open" for an installed app and "install" otherwise.
     */
    private void bindAppButton(boolean isOpen) {
        if (this.appButton == null) {
            return;
        }
        this.appButton.setVisibility(View.VISIBLE);
        if (isOpen) {
            this.appButton.setText(R.string.open);
        } else {
            this.appButton.setText(R.string.install);
        }
    }
}
