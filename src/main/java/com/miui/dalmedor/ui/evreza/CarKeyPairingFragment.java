/*
 * Runs car key pairing as a chain of asynchronous steps. onViewCreated starts either card info
 * loading or an access control request, and each LiveData observer registered in onPostCreate
 * starts the next request. The chain ends in prepareCarKey, the tech check and createCarKey.
 * Replies from EvreZaClient come back through static callback classes that hold the fragment
 * weakly and drop replies once it is gone or inactive. The fields wirelessTech, evreZaData,
 * opCompleted, interceptBack and userCanceling are shared by the dialogs, the main-thread handler,
 * the key status receiver and the teardown methods, and all but evreZaData are saved across
 * recreation. onViewCreated relies on the view models that onPostCreate sets.
 */
package com.miui.dalmedor.ui.evreza;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;

import tracking.OneTrackHelper;

import com.miui.dalmedor.R;
import com.miui.dalmedor.evreza.ccc.api.EvreZaData;
import com.miui.dalmedor.evreza.ccc.api.EvreZaException;
import com.miui.dalmedor.evreza.ccc.api.EvreZaClient;
import com.miui.dalmedor.evreza.ccc.api.ResultCallback;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.evreza.AccessControlResponseInfo;
import com.miui.dalmedor.entity.evreza.PairingConfig;
import com.miui.dalmedor.entity.evreza.ProductList;
import com.miui.dalmedor.entity.eventbus.CarKeyOPCompleteEvent;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.model.IxroFenRuleManager;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.service.DaemonService;
import com.miui.tsmclient.service.ActivateRecord;
import com.miui.tsmclient.service.InternalDaemonService;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.widget.BannerPagerAdapter;
import com.miui.dalmedor.ui.widget.URLImageView;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.NfcHelper;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.util.AccessControlDialog;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.viewmodel.AccessControlViewModel;
import com.miui.dalmedor.viewmodel.EvreZaViewModel;
import com.miui.dalmedor.worker.LaunchDoubleClickActivityWorker;
import com.miui.dalmedor.worker.PreloadPictureWorker;

import carkey.ErrorCodes;
import carkey.TlvUtils;

import evreza.request.VehicleGraphicRequest;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import miuix.appcompat.app.AlertDialog;

/**
 * Drives one car key pairing run. The steps are access control or card info, then product info,
 * then removing any existing key for the OEM and brand, then an optional UWB check, then key
 * creation through EvreZaClient. A wallet launch ends in CarKeyPairingResultActivity;
 * otherwise the result goes back to the caller through setResult.
 */
public class CarKeyPairingFragment extends BaseCardFragment implements BannerPagerAdapter.OnBannerClickListener {

    /**
     * Runs on the main thread. Message 0 comes from the background check in checkSecureElement and
     * ends the screen with a toast. Message 1 is the delayed status update that onPairingStatus
     * posts; keyStatusReceiver cancels it, and onDestroy clears it along with every other pending
     * message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (what == 0) {
                ViewUtils.showToastFromResource(CarKeyPairingFragment.this.mActivity, R.string.car_key_pairing_prepare_failed);
                CarKeyPairingFragment.this.finishActivity();
            } else if (1 == what) {
                CarKeyPairingFragment.this.updateEvreZaStatus(false);
            }
        }
    };

    /**
     * Required argument: an empty value ends the screen with 21128 in onPostCreate. It is passed
     * unchanged to getKeyData.
     */
    private String pairingCode;
    /**
     * Required argument: an empty value ends the screen with 21124. Used for access control,
     * product queries, key removal, the returned data and every tracking event.
     */
    private String vehicleBrandId;
    /**
     * Kept so onDestroyView can release it.
     */
    private AccessControlDialog accessControlDialog;
    /**
     * Non-null while the Bluetooth state receiver from showBleDialog exists. onBleDialogNegative
     * and the receiver itself unregister it and reset this to null, and the null check in
     * showBleDialog reuses a single receiver object.
     */
    private BroadcastReceiver bluetoothReceiver;
    /**
     * Registered through LocalBroadcastManager in onPostCreate and unregistered in onDestroy.
     * Broadcasts are ignored until evreZaData is set, which happens only on the "dk_untracked"
     * status.
     */
    private BroadcastReceiver keyStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CarKeyPairingFragment.this.evreZaData != null) {
                // Drops the pending delayed update so updateEvreZaStatus(false) cannot run
                // after this success.
                CarKeyPairingFragment.this.handler.removeMessages(1);
                CarKeyPairingFragment.this.evreZaData.setVehicleOemId(CarKeyPairingFragment.this.vehicleOemId);
                CarKeyPairingFragment.this.evreZaData.setVehicleBrandId(CarKeyPairingFragment.this.vehicleBrandId);
                CarKeyPairingFragment.this.evreZaData.setStatus("dk_active");
                CarKeyPairingFragment carKeyPairingFragment = CarKeyPairingFragment.this;
                carKeyPairingFragment.finishPairingSuccess(carKeyPairingFragment.evreZaData, true, (CarKeyCardInfo) intent.getParcelableExtra("carKeyInfo"));
            }
        }
    };
    /**
     * From the arguments; when true, onViewCreated skips access control and loads card info
     * directly.
     */
    private boolean carKeyIssue;
    private URLImageView guideImage;
    /**
     * Vehicle graphic URL from onCardImageLoaded; while it is empty, showAddKeyPrompt falls back
     * to the bundled image.
     */
    private String cardArtUrl;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView progressPercentageView;
    private TextView titleView;
    private TextView descView;
    private View bottomLayout;
    private View headLayout;
    /**
     * Built once and reused on later calls to showBleDialog.
     */
    private AlertDialog bleDialog;
    /**
     * Set by switchToNfc and by the NFC retry path, and cleared by onResumePairing. onReturnToNfc
     * restarts the NFC route only while this is set.
     */
    private boolean nfcPending;
    private final NfcHelper nfcWaiter = new NfcHelper();
    /**
     * Set when the user picks NFC in the multi-BLE dialog; the next onResumePairing then sends the
     * wireless type update instead of starting key creation.
     */
    private boolean pendingWirelessUpdate;
    private Timer progressTimer;
    private TimerTask progressTimerTask;
    private AccessControlViewModel pairingViewModel;
    private EvreZaViewModel evreZaViewModel;
    /**
     * Changed on the timer thread and read when the percentage text is posted; stopProgressTimer
     * resets it to 0.
     */
    private float progress;
    /**
     * True once a success or a pairing error has been delivered. When it is set, onDestroy skips
     * the immediate launch and onDestroyView skips the cancel request. Restored from saved state.
     */
    private boolean opCompleted;
    /**
     * True from the dk_before_create statuses onward. While set, home and onUserCancel do nothing
     * and onDestroyView sends no cancel request; retry clears it.
     */
    private boolean interceptBack;
    private String friendlyName;
    private String nfcPlacementGraphicsId;
    private String vehicleOemId;
    /**
     * Set only on the dk_untracked status. Until then keyStatusReceiver ignores broadcasts and
     * updateEvreZaStatus hands null to updateCard.
     */
    private EvreZaData evreZaData;
    /**
     * Chooses the finish route. When true, an intent for the result activity is posted through the
     * view model; when false, an activity result is set and the screen finishes.
     */
    private boolean invokedFromWallet;
    private PairingConfig pairingConfig;
    /**
     * Marks a cancel already sent by the user so onDestroyView does not send another.
     */
    private boolean userCanceling;
    /**
     * Either the caller's value, the restored value, the product's wireless type, or "NFC" /
     * "NFC,BLE" set here. It chooses between the UWB and NFC routes and is passed to getKeyData
     * and to the result intents.
     */
    private String wirelessTech;

    private boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * Forces the NFC route and marks it pending so a return from the NFC settings can resume it.
     * Key creation itself starts in onResumePairing.
     */
    private void switchToNfc() {
        this.wirelessTech = "NFC";
        this.nfcPending = true;
        checkNfcAndProceed();
    }

    /**
     * NFC pairing needs NFC on. With it on, pairing goes on at once (onResumePairing); otherwise
     * the user is asked to turn it on: once it is on, onReturnToNfc runs the NFC route again, and
     * declining or not turning it on within the wait cancels the pairing (onUserCancel).
     */
    private void checkNfcAndProceed() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this.mAppContext);
        if (adapter != null && adapter.isEnabled()) {
            onResumePairing();
            return;
        }
        // Not cancelable, so the user must choose one of the two buttons.
        new AlertDialog.Builder(this.mActivity)
                .setMessage(R.string.error_nfc_message)
                .setPositiveButton(R.string.dcep_problem_guide_dialog_nfc_positive_btn_desc, (dialog, which) -> {
                    ViewUtils.openNfcSettings(this.mActivity);
                    this.nfcWaiter.waitForNfc(this.mAppContext, new NfcHelper.NfcWaitCallback() {
                        @Override
                        public void onEnabled() {
                            onReturnToNfc();
                        }

                        @Override
                        public void onTimeout() {
                            onUserCancel();
                        }
                    });
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> onUserCancel())
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Switches the screen to the UWB artwork and sets the NFC,BLE tech. With Bluetooth on, it
     * creates the key at once; otherwise showBleDialog waits either for the adapter to turn on or
     * for the user to fall back to NFC.
     */
    private void startUwbPairing() {
        this.titleView.setText(getString(R.string.car_key_pairing_add_key_ongoing));
        this.wirelessTech = "NFC,BLE";
        Glide.with(this.mAppContext).load(R.drawable.car_key_introduction_bg_uwb).into(this.guideImage);
        this.descView.setText(getString(R.string.car_key_pairing_add_key_description_ongoing_uwb));
        if (isBluetoothEnabled()) {
            createCarKey();
        } else {
            showBleDialog();
        }
    }

    /**
     * Runs after removeKey succeeds. Only the "NFC,BLE" tech queries the client for supported
     * techs; any other value, null included, goes straight to NFC.
     */
    private void checkUwbAvailability() {
        hideProgress();
        if (TextUtils.equals(this.wirelessTech, "NFC,BLE")) {
            EvreZaClient.getInstance(this.mAppContext).getIntegerList(new UwbTechsCallback(this));
        } else {
            switchToNfc();
        }
    }

    /**
     * Any failure of the tech query falls back to NFC instead of ending the pairing.
     */
    private void handleUwbCheckError(Throwable th) {
        switchToNfc();
    }

    /**
     * UWB pairing starts only when the list contains 2. A list that isListEmpty reports as empty,
     * or one such as [1, 3], goes to NFC.
     */
    private void handleSupportedTechs(List<Integer> list) {
        if (CollectionUtils.isListEmpty(list) || !list.contains(2)) {
            switchToNfc();
        } else {
            startUwbPairing();
        }
    }

    /**
     * For NFC the preparing progress is hidden now; for NFC,BLE it stays until a status arrives.
     * Statuses come back through PairingCallback to onPairingStatus, and errors to onPairingError.
     */
    private void createCarKey() {
        Logger.d("Prepare finished, start to create car key, type:" + this.wirelessTech);
        if (!TextUtils.equals(this.wirelessTech, "NFC,BLE")) {
            hideProgress();
        }
        EvreZaClient.getInstance(this.mAppContext).getKeyData(this.pairingCode, this.friendlyName, this.wirelessTech, new PairingCallback(this));
    }

    /**
     * Errors other than EvreZaException become -2 with the generic message. 21015 and 21016
     * only update the stored key status, and 22032 leaves the screen as it is. 21001 finishes
     * without stopping the daemon or scheduling the delayed launch.
     */
    private void onPairingError(Throwable th) {
        int i2;
        String str;
        // A client error carries its own code, whose text comes from ErrorCodes; any other
        // throwable is reported as -2 with the generic message.
        if (th instanceof EvreZaException) {
            i2 = ((EvreZaException) th).getErrorCode();
            str = ErrorCodes.getErrorText(this.mAppContext, i2);
        } else {
            i2 = -2;
            str = ErrorMessages.getErrorMessage(this.mAppContext, -2);
        }
        Logger.d("Pairing failed: " + i2 + ", " + str);
        if (i2 == 21015 || i2 == 21016) {
            updateEvreZaStatus(false);
        } else if (i2 != 22032) {
            finishPairingWithError(i2, str, i2 != 21001);
        }
    }

    /**
     * A null status ends with 21128. "dk_untracked" stores the data for keyStatusReceiver. Any
     * unlisted status schedules updateEvreZaStatus(false) 10000 ms later unless the key status
     * broadcast cancels it first.
     */
    private void onPairingStatus(EvreZaData evreZaData) {
        if (evreZaData == null) {
            finishWithError(21128);
            return;
        }
        Logger.d("Pairing status = " + evreZaData.getStatus());
        // dk_multi_ble keeps the UWB screen and lets the user choose BLE or NFC in
        // showMultiBleDialog.
        if (TextUtils.equals(evreZaData.getStatus(), "dk_multi_ble")) {
            hideProgress();
            this.titleView.setText(getString(R.string.car_key_pairing_add_key_ongoing));
            this.wirelessTech = "NFC,BLE";
            Glide.with(this.mAppContext).load(R.drawable.car_key_introduction_bg_uwb).into(this.guideImage);
            this.descView.setText(getString(R.string.car_key_pairing_add_key_description_ongoing_uwb));
            showMultiBleDialog();
        } else if (TextUtils.equals(evreZaData.getStatus(), "dk_ble_not_find")) {
            showAddKeyPrompt();
            switchToNfc();
        } else if (TextUtils.equals(evreZaData.getStatus(), "dk_before_create") || TextUtils.equals(evreZaData.getStatus(), "dk_before_create_uwb")) {
            // From here on, home and onUserCancel are ignored, and onDestroyView sends no cancel
            // request.
            this.interceptBack = true;
            ActionBarUtils.setDisplayHomeAsUp(this.mActivity, false);
            // The progress area was hidden until creation began.
            this.bottomLayout.setVisibility(View.VISIBLE);
            startProgressTimer();
            // The step text always shows 1 at this point.
            this.progressText.setText(String.format(getString(R.string.car_key_pairing_text), 1));
            this.titleView.setText(getString(R.string.car_key_pairing_add_key_ongoing));
            if (TextUtils.equals(evreZaData.getStatus(), "dk_before_create")) {
                this.wirelessTech = "NFC";
                Glide.with(this.mAppContext).load(R.drawable.car_key_introduction_bg).into(this.guideImage);
                this.descView.setText(getString(R.string.car_key_pairing_add_key_description_ongoing));
            } else if (TextUtils.equals(evreZaData.getStatus(), "dk_before_create_uwb")) {
                // The UWB branch hides the preparing progress that createCarKey left visible for
                // NFC,BLE.
                hideProgress();
                this.wirelessTech = "NFC,BLE";
                Glide.with(this.mAppContext).load(R.drawable.car_key_introduction_bg_uwb).into(this.guideImage);
                this.descView.setText(getString(R.string.car_key_pairing_add_key_description_ongoing_uwb));
            }
        } else if (TextUtils.equals(evreZaData.getStatus(), "dk_untracked")) {
            // keyStatusReceiver and updateEvreZaStatus act on this stored object, not on later
            // status objects.
            this.evreZaData = evreZaData;
        } else {
            // Status update is applied after a delay unless the key status broadcast arrives first
            Message obtain = Message.obtain();
            // For example, an unlisted status S with key id K, arriving after dk_untracked, sets S
            // and K on the stored object. 10000 ms later, updateEvreZaStatus(false) sends that
            // object to updateCard with S kept.
            obtain.what = 1;
            obtain.obj = evreZaData;
            // When one is stored, the stored object takes the newer status and key id. The delayed
            // handler reads this stored object.
            if (this.evreZaData != null) {
                this.evreZaData.setStatus(evreZaData.getStatus());
                this.evreZaData.setKeyId(evreZaData.getKeyId());
            }
            // Each unlisted status adds another message with what 1; removeMessages(1) in
            // keyStatusReceiver drops all of them.
            this.handler.sendMessageDelayed(obtain, 10000);
        }
    }

    /**
     * Restores the first add-key title, text and artwork. Every fallback to NFC uses it.
     */
    private void showAddKeyPrompt() {
        this.titleView.setText(getString(R.string.car_key_pairing_add_key));
        this.descView.setText(getString(R.string.car_key_pairing_add_key_description));
        if (TextUtils.isEmpty(this.cardArtUrl)) {
            Glide.with(this.mAppContext).load(R.drawable.car_key_pairing_bg).into(this.guideImage);
        } else {
            Glide.with(this.mAppContext).load(this.cardArtUrl).into(this.guideImage);
        }
    }

    /**
     * The rule check runs on the executor while removeKey runs. If the rule is missing, handler
     * message 0 ends the screen even while removal is still in progress. A successful removal
     * leads to checkUwbAvailability, and a failed one to onPrepareError.
     */
    private void prepareCarKey() {
        checkSecureElement();
        EvreZaClient.getInstance(this.mAppContext).removeKey(this.vehicleOemId, this.vehicleBrandId, new UwbCheckCallback(this));
    }

    /**
     * Used for failures before key creation. It schedules the launch with no delay and returns the
     * code both as the result code and as the errorCode extra. When the fragment is no longer
     * active, the launch is still scheduled but result, finish and tracking are skipped.
     */
    private void finishWithError(int i2) {
        setLaunchDoubleClick(true, 0);
        if (isFragmentActive()) {
            Intent intent = new Intent();
            intent.putExtra("errorCode", i2);
            setResult2(i2, intent);
            finishActivity();
            OneTrackHelper.EventParams trackParams = new OneTrackHelper.EventParams();
            trackParams.putParam("tsm_screenName", "tsm_carkeyIssuing").putParam("tsm_carBrandId", this.vehicleBrandId).putParam("tsm_code", i2);
            OneTrackHelper.track("tsm_dalmeDorFragment", trackParams);
        }
    }

    /**
     * With z true (every call except code 21001 from onPairingError), it schedules the launch
     * after 10000 ms and restores the daemon cards before reporting.
     */
    private void finishPairingWithError(int i2, String str, boolean z) {
        this.opCompleted = true;
        stopProgressTimer();
        if (z) {
            setLaunchDoubleClick(true, 10000);
            stopDaemon();
        }
        if (isFragmentActive()) {
            // The view model delivers this intent to handleResultIntent, which starts the result
            // activity for a result, so onActivityResult decides between finishing and retrying.
            if (this.invokedFromWallet) {
                Intent intent = new Intent(this.mAppContext, CarKeyPairingResultActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("protocolType", "CCC");
                intent.putExtra("errorCode", i2);
                intent.putExtra("errorMsg", str);
                intent.putExtra("wirelessTech", this.wirelessTech);
                this.evreZaViewModel.postIntent(intent);
            } else {
                Logger.d("Pairing failed with errorCode = " + i2 + ", back to OEM app");
                EventBus.getDefault().post(new CarKeyOPCompleteEvent());
                Intent intent2 = new Intent();
                intent2.putExtra("extra_error_message", str);
                setResult2(i2, intent2);
                finishActivity();
            }
            OneTrackHelper.EventParams trackParams = new OneTrackHelper.EventParams();
            trackParams.putParam("tsm_screenName", "tsm_carkeyIssuing").putParam("tsm_carBrandId", this.vehicleBrandId).putParam("tsm_code", i2).putParam("tsm_msg", str);
            // Only these two codes add a status tag to the tracking event.
            if (i2 == 22030) {
                trackParams.putParam("tsm_status", "ble");
            } else if (i2 == 21025) {
                trackParams.putParam("tsm_status", "carconnect");
            }
            OneTrackHelper.track("tsm_dalmeDorFragment", trackParams);
        }
    }

    /**
     * z is the activated flag. keyStatusReceiver always passes true, and onPairingDataResult
     * passes the value from the bundle. When not activated, the launch is scheduled after 10000 ms
     * and the daemon cards are restored, as on the error path.
     */
    private void finishPairingSuccess(EvreZaData evreZaData, boolean z, CarKeyCardInfo carKeyCardInfo) {
        this.opCompleted = true;
        if (!z) {
            setLaunchDoubleClick(true, 10000);
            stopDaemon();
        }
        stopProgressTimer();
        if (this.invokedFromWallet) {
            Intent intent = new Intent(this.mAppContext, CarKeyPairingResultActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("protocolType", "CCC");
            intent.putExtra("errorCode", 0);
            intent.putExtra("wirelessTech", this.wirelessTech);
            intent.putExtra("carKeyActivated", z);
            intent.putExtra("pairingConfig", this.pairingConfig);
            intent.putExtra("card_info", carKeyCardInfo);
            intent.putExtra("tsm_carBrandId", this.vehicleBrandId);
            this.evreZaViewModel.postIntent(intent);
            return;
        }
        Logger.d("Pairing finished successfully, back to OEM app");
        EventBus.getDefault().post(new CarKeyOPCompleteEvent());
        Intent intent2 = new Intent();
        // Ids are upper-cased with Locale.ROOT before being returned, so "ab12" becomes "AB12".
        // Null or empty ids are left as they are.
        String keyId = evreZaData.getKeyId();
        if (!TextUtils.isEmpty(keyId)) {
            evreZaData.setKeyId(keyId.toUpperCase(Locale.ROOT));
        }
        String vehicleId = evreZaData.getVehicleId();
        if (!TextUtils.isEmpty(vehicleId)) {
            evreZaData.setVehicleId(vehicleId.toUpperCase(Locale.ROOT));
        }
        intent2.putExtra("extra_digital_key_data", evreZaData);
        // On this route, success is reported as result code 21019, with the data as an extra.
        setResult2(21019, intent2);
        finishActivity();
    }

    /**
     * Ends a cancel. CancelCallback reaches it whether the cancel request succeeded or failed.
     */
    private void finishAfterCancel() {
        setLaunchDoubleClick(true, 0);
        stopDaemon();
        finishActivity();
    }

    /**
     * Runs as the action of the access control dialog. It ends the screen with result code 6
     * instead of retrying here.
     */
    private void retryPairing() {
        finishWithError(6);
    }

    /**
     * A failed check shows the server-described dialog when the first data item asks for one.
     * Otherwise it shows a toast built from the result code and message, then ends with 21123.
     * Success moves on to loading card info.
     */
    private void onAccessControlResult(ServiceResult serviceResult) {
        if (!serviceResult.isSuccess()) {
            Object[] objArr = serviceResult.data;
            if (objArr != null && objArr.length > 0) {
                AccessControlResponseInfo.AccessControlUIInfo accessControlUIInfo = (AccessControlResponseInfo.AccessControlUIInfo) objArr[0];
                if (accessControlUIInfo.isDialog()) {
                    this.accessControlDialog = new AccessControlDialog(this);
                    this.accessControlDialog.show(accessControlUIInfo, () -> retryPairing());
                    return;
                }
            }
            ViewUtils.showToast(this.mAppContext, ErrorMessages.getErrorMessageOrDefault(this.mAppContext, serviceResult.code, serviceResult.message));
            finishWithError(21123);
        } else {
            this.evreZaViewModel.loadCardInfo();
        }
    }

    /**
     * On success, queries the product list for the brand and the NFC placement graphics id;
     * otherwise the screen ends with 21129.
     */
    private void onPlacementResult(ServiceResult serviceResult) {
        if (serviceResult.isSuccess()) {
            this.evreZaViewModel.queryProductList(this.vehicleBrandId, this.nfcPlacementGraphicsId);
        } else {
            finishWithError(21129);
        }
    }

    /**
     * A failed graphic fetch keeps the current image and still goes on to the product query, so
     * the vehicle artwork is optional.
     */
    private void onCardImageLoaded(VehicleGraphicRequest.VehicleGraphicResponse vehicleGraphicResponse) {
        if (vehicleGraphicResponse.isSuccess()) {
            this.cardArtUrl = vehicleGraphicResponse.getData().getGraphicUrl();
            Glide.with(this.mAppContext).load(this.cardArtUrl).into(this.guideImage);
        }
        this.evreZaViewModel.queryProduct(this.vehicleBrandId);
    }

    /**
     * Expects a Bundle as the first data item, holding data, activated and carKeyInfo. With no
     * data it only logs, and the screen stays as it is.
     */
    private void onPairingDataResult(ServiceResult serviceResult) {
        Object[] objArr = serviceResult.data;
        if (objArr == null || objArr.length <= 0) {
            Logger.d("invalid condition");
            return;
        }
        Bundle bundle = (Bundle) objArr[0];
        finishPairingSuccess((EvreZaData) bundle.getParcelable("data"), bundle.getBoolean("activated", false), (CarKeyCardInfo) bundle.getParcelable("carKeyInfo"));
    }

    /**
     * With no product data, the run falls back to NFC. A value of "NFC" that is already set is
     * kept; any other value is replaced by the product's wireless type. Introduction images are
     * preloaded only when the config supports the pairing end screen. Removal of the old key
     * follows in every case.
     */
    private void onProductInfoResult(ServiceResult serviceResult) {
        Object[] objArr = serviceResult.data;
        if (objArr == null || objArr.length <= 0) {
            this.wirelessTech = "NFC";
        } else {
            ProductList.ProductInfo productInfo = (ProductList.ProductInfo) objArr[0];
            if (!TextUtils.equals(this.wirelessTech, "NFC")) {
                this.wirelessTech = productInfo.getWirelessType();
            }
            PairingConfig pairingConfig2 = productInfo.getPairingConfig();
            this.pairingConfig = pairingConfig2;
            if (pairingConfig2 != null && pairingConfig2.isSupportPairingEndUI()) {
                PreloadPictureWorker.enqueuePreload(this.mAppContext, pairingConfig2.getIntroductionUrls());
            }
        }
        prepareCarKey();
    }

    /**
     * Request code 0; the answer arrives in onActivityResult.
     */
    private void handleResultIntent(Intent intent) {
        startActivityForResult(intent, 0);
    }

    private void onBleReady() {
        createCarKey();
    }

    /**
     * Runs on the executor. When the recorded second card has the entrance type and is enabled, it
     * turns interception on and clears the record. Key creation is then posted to the main-thread
     * handler.
     */
    private void onBackgroundInit() {
        ActivateRecord instance = ActivateRecord.getInstance(this.mAppContext);
        String cardType2 = instance.getCardType2();
        if ("MIFARE_ENTRANCE".equals(cardType2)) {
            String aid2 = instance.getAid2();
            CardInfo cardInfo = new CardInfo(cardType2);
            cardInfo.mAid = aid2;
            if (IntentUtils.isCardEnabled(this.mAppContext, cardInfo)) {
                InternalDaemonService.cccIntercept = true;
                ActivateRecord.getInstance(this.mAppContext).clear();
            }
        }
        this.handler.post(() -> onBleReady());
    }

    /**
     * Opens the system Bluetooth settings screen. Once the adapter reports STATE_ON, the
     * registered state receiver continues with createCarKey.
     */
    private void openBluetoothSettings(View view) {
        Intent intent = new Intent();
        intent.setAction("android.settings.BLUETOOTH_SETTINGS");
        intent.setPackage("com.android.settings");
        startActivity(intent);
    }

    /**
     * Removes the state receiver before falling back to NFC, so turning Bluetooth on later cannot
     * also start a UWB key creation.
     */
    private void onBleDialogNegative(DialogInterface dialogInterface, int i2) {
        BroadcastReceiver broadcastReceiver = this.bluetoothReceiver;
        if (broadcastReceiver != null) {
            this.mActivity.unregisterReceiver(broadcastReceiver);
            this.bluetoothReceiver = null;
        }
        showAddKeyPrompt();
        switchToNfc();
    }

    // Fails preparation when no HCI event rule exists for the CCC digital key applet
    private void checkSecureElement() {
        // The rule lookup runs on the executor. A missing rule is posted to the main handler as
        // message 0 after 200 ms, and that message toasts and finishes.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (IxroFenRuleManager.getInstance().getRule("A000000809434343444B417631") == null) {
                    Message message = new Message();
                    message.what = 0;
                    CarKeyPairingFragment.this.handler.sendMessageDelayed(message, 200);
                }
            }
        });
    }

    /**
     * CancelCallback finishes the screen whether this request succeeds or fails.
     */
    private void cancelPairingRequest() {
        EvreZaClient.getInstance(this.mAppContext).processData(8453, null, new CancelCallback(this));
    }

    /**
     * Used when removing the existing key fails. The code defaults to -2 with the prepare-failed
     * text unless the client raised its own code. The daemon cards are always restored, because z
     * is true.
     */
    private void onPrepareError(Throwable th) {
        String str;
        hideProgress();
        int i2 = -2;
        String string = getString(R.string.car_key_pairing_prepare_failed);
        if (th instanceof EvreZaException) {
            i2 = ((EvreZaException) th).getErrorCode();
            str = ErrorCodes.getErrorText(this.mAppContext, i2);
        } else {
            str = string;
        }
        Logger.d("Preparing failed: " + i2 + ", " + str);
        finishPairingWithError(i2, str, true);
    }

    /**
     * Turns interception off and reinitialises the secure element cards. Called on every cancel,
     * on pairing errors with z true and on successes that are not activated.
     */
    private void stopDaemon() {
        InternalDaemonService.cccIntercept = false;
        DaemonService.initSeCards(this.mAppContext);
    }

    /**
     * The fragment passes false with 0 at view creation and on retry. It passes true with 0 on
     * early errors, cancels and unfinished teardown, and true with 10000 after pairing outcomes.
     */
    private void setLaunchDoubleClick(boolean z, int i2) {
        LaunchDoubleClickActivityWorker.scheduleLaunch(this.mAppContext, i2, z);
    }

    private void showBleDialog() {
        if (this.bleDialog == null) {
            this.bleDialog = new AlertDialog.Builder(this.mActivity).setTitle(R.string.car_key_pairing_ble_dialog_title).setMessage(R.string.car_key_pairing_ble_dialog_msg).setNegativeButton(R.string.car_key_pairing_ble_dialog_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    CarKeyPairingFragment.this.onBleDialogNegative(dialogInterface, i);
                }
            }).setPositiveButton(R.string.alert_dialog_positive_text, null).setCancelable(false).create();
        }
        // Showing only when hidden keeps a repeated call from registering the receiver a second
        // time.
        if (!this.bleDialog.isShowing()) {
            this.bleDialog.show();
            // getButton(-1) is the positive button. Its listener is set after show and opens the
            // Bluetooth settings.
            this.bleDialog.getButton(-1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CarKeyPairingFragment.this.openBluetoothSettings(view);
                }
            });
            if (this.bluetoothReceiver == null) {
                this.bluetoothReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The receiver removes itself before
                        // creating the key, so it fires once.
                        if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0) == BluetoothAdapter.STATE_ON) {
                            if (!(CarKeyPairingFragment.this.bleDialog == null || !CarKeyPairingFragment.this.bleDialog.isShowing())) {
                                CarKeyPairingFragment.this.bleDialog.dismiss();
                            }
                            CarKeyPairingFragment.this.mActivity.unregisterReceiver(CarKeyPairingFragment.this.bluetoothReceiver);
                            CarKeyPairingFragment.this.bluetoothReceiver = null;
                            CarKeyPairingFragment.this.createCarKey();
                        }
                    }
                };
            }
            // Registered on the activity; onDestroyView unregisters it if it is still set.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            this.mActivity.registerReceiver(this.bluetoothReceiver, intentFilter);
        }
        // Tracked every time showBleDialog is called, even when the dialog was already showing.
        OneTrackHelper.EventParams trackParams = new OneTrackHelper.EventParams();
        trackParams.putParam("tsm_screenName", "tsm_carkeyIssuing").putParam("tsm_status", "ble");
        OneTrackHelper.track("tsm_dalmeDorFragment", trackParams);
    }

    /**
     * Choosing NFC records a pending wireless update, so once NFC is on, onResumePairing sends
     * "NFC" instead of starting another key creation. Choosing BLE sends "NFC,BLE" at once.
     */
    private void showMultiBleDialog() {
        new AlertDialog.Builder(this.mActivity).setTitle(R.string.car_key_pairing_multi_ble_dialog_title).setMessage(R.string.car_key_pairing_multi_ble_dialog_msg).setNegativeButton(R.string.car_key_pairing_multi_ble_dialog_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                CarKeyPairingFragment.this.wirelessTech = "NFC";
                CarKeyPairingFragment.this.showAddKeyPrompt();
                CarKeyPairingFragment.this.pendingWirelessUpdate = true;
                CarKeyPairingFragment.this.switchToNfc();
            }
        }).setPositiveButton(R.string.car_key_pairing_multi_ble_dialog_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                CarKeyPairingFragment.this.wirelessTech = "NFC,BLE";
                CarKeyPairingFragment.this.sendWirelessTypeUpdate();
            }
        }).setCancelable(false).create().show();
    }

    // Simulated progress: advances quickly at first and slows down, stopping below 100
    private void startProgressTimer() {
        // Reuses the timer and resets progress to 0 on each start. When a task already exists, a
        // second call only resets the count and the text.
        if (this.progressTimer == null) {
            this.progressTimer = new Timer();
        }
        this.progress = 0.0f;
        final String string = getResources().getString(R.string.car_key_pairing_percentage);
        if (this.progressTimerTask == null) {
            this.progressTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Each 200 ms tick adds 1 while progress is 40 or less, then 0.5 up to 80.5,
                    // then 0.2 until it passes 96, then nothing. From 0 that is 41 ticks to 41, 79
                    // to 80.5 and about 78 to roughly 96.1, about 40 s in all, shown as 96.
                    if (CarKeyPairingFragment.this.progress <= 40.0f) {
                        CarKeyPairingFragment.this.progress += 1.0f;
                    } else if (CarKeyPairingFragment.this.progress <= 80.0f) {
                        CarKeyPairingFragment.this.progress = (float) (((double) CarKeyPairingFragment.this.progress) + 0.5d);
                    } else if (CarKeyPairingFragment.this.progress <= 96.0f) {
                        CarKeyPairingFragment.this.progress = (float) (((double) CarKeyPairingFragment.this.progress) + 0.2d);
                    }
                    // The bar is set directly from the timer thread, while the text update is
                    // posted to the view.
                    CarKeyPairingFragment.this.progressBar.setProgress((int) CarKeyPairingFragment.this.progress);
                    TextView textView = CarKeyPairingFragment.this.progressPercentageView;
                    final String str = string;
                    textView.post(() -> setPercentageText(str));
                }

                private void setPercentageText(String str) {
                    CarKeyPairingFragment.this.progressPercentageView.setText(String.format(str, Integer.valueOf((int) CarKeyPairingFragment.this.progress)));
                }
            };
            this.progressTimer.schedule(this.progressTimerTask, 0, 200);
        }
        this.progressPercentageView.setText(getResources().getString(R.string.car_key_pairing_percentage, 0));
    }

    /**
     * Cancels and nulls both the task and the timer, so the next startProgressTimer builds a fresh
     * pair. When nothing is running it only resets progress.
     */
    private void stopProgressTimer() {
        this.progress = 0.0f;
        TimerTask timerTask = this.progressTimerTask;
        if (timerTask != null) {
            timerTask.cancel();
            this.progressTimerTask = null;
        }
        Timer timer = this.progressTimer;
        if (timer != null) {
            timer.cancel();
            this.progressTimer = null;
        }
    }

    /**
     * Fills in the OEM and brand ids and, when z is true, forces dk_active before handing the
     * stored data to updateCard. The delayed message and errors 21015 and 21016 call it with
     * false, which keeps the last known status. evreZaData may still be null here and is passed as
     * it is.
     */
    private void updateEvreZaStatus(boolean z) {
        EvreZaData evreZaData2 = this.evreZaData;
        if (evreZaData2 != null) {
            evreZaData2.setVehicleOemId(this.vehicleOemId);
            this.evreZaData.setVehicleBrandId(this.vehicleBrandId);
            EvreZaData evreZaData3 = this.evreZaData;
            evreZaData3.setStatus(z ? "dk_active" : evreZaData3.getStatus());
        }
        this.evreZaViewModel.updateCard(this.evreZaData, z);
    }

    // Sends the chosen wireless type as a TLV with tag BF51
    private void sendWirelessTypeUpdate() {
        // Tag, encoded length and value are joined in that order; for "NFC,BLE" the value is 7
        // bytes in the platform default charset.
        byte[] bytes = this.wirelessTech.getBytes();
        EvreZaClient.getInstance(this.mAppContext).processData(8452, TlvUtils.concat3(new byte[]{-65, 81}, TlvUtils.encodeLength(bytes.length), bytes), new WirelessUpdateCallback());
    }

    /**
     * Also called when the NFC waiter reports NFC turned on. It does nothing unless an NFC switch
     * is still pending, so a late call after pairing has resumed is ignored.
     */
    public void onReturnToNfc() {
        if (this.nfcPending) {
            switchToNfc();
        }
    }

    /**
     * Without a retry flag, the result code and intent pass through and the screen finishes. A
     * retry resets the progress UI, back handling and completion flag. A wirelessTech of 0 then
     * shows the NFC prompt and only marks NFC pending; 1 starts UWB pairing; any other value
     * leaves the reset screen idle.
     */
    @Override
    public void onActivityResult(int i2, int i3, @Nullable Intent intent) {
        super.onActivityResult(i2, i3, intent);
        if (intent == null || !intent.getBooleanExtra("retry", false)) {
            setResult2(i3, intent);
            finishActivity();
            return;
        }
        setLaunchDoubleClick(false, 0);
        this.bottomLayout.setVisibility(View.GONE);
        this.progressBar.setProgress(0);
        this.progressPercentageView.setText(getResources().getString(R.string.car_key_pairing_percentage, 0));
        this.opCompleted = false;
        this.interceptBack = false;
        ActionBarUtils.setDisplayHomeAsUp(this.mActivity, true);
        int intExtra = intent.getIntExtra("wirelessTech", 0);
        if (intExtra == 0) {
            showAddKeyPrompt();
            this.wirelessTech = "NFC";
            this.nfcPending = true;
        } else if (intExtra == 1) {
            startUwbPairing();
        }
    }

    /**
     * Ignored once key creation has started. Otherwise it marks the cancel so onDestroyView does
     * not send a second request.
     */
    public void onUserCancel() {
        if (!this.interceptBack) {
            this.userCanceling = true;
            cancelPairingRequest();
        }
    }

    /**
     * Banner clicks are only logged.
     */
    @Override
    public void onItemClick(int i2) {
        Logger.d("click position = " + i2);
    }

    /**
     * Checks the arguments first. A missing bundle or an empty pairing code ends the screen with
     * 21128, and an empty brand ends it with 21124. On recreation the saved tech and flags replace
     * the argument value. The view models are scoped to the activity, and these observers chain
     * the pairing steps.
     */
    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        Bundle arguments = getArguments();
        if (arguments == null) {
            finishWithError(21128);
            return;
        }
        this.vehicleBrandId = arguments.getString("EXTRA_VEHICLE_BRAND_ID");
        this.pairingCode = arguments.getString("EXTRA_PAIRING_CODE");
        if (TextUtils.isEmpty(this.vehicleBrandId)) {
            ViewUtils.showToastFromResource(this.mAppContext, R.string.car_key_pairing_param_invalid_parameter);
            finishWithError(21124);
        } else if (TextUtils.isEmpty(this.pairingCode)) {
            ViewUtils.showToastFromResource(this.mAppContext, R.string.car_key_pairing_param_invalid_parameter);
            finishWithError(21128);
        } else {
            if (bundle != null) {
                this.wirelessTech = bundle.getString("EXTRA_WIRELESS_CAPABILITIES");
                this.opCompleted = bundle.getBoolean("isCompleteOP");
                this.interceptBack = bundle.getBoolean("isInterceptBack");
                this.userCanceling = bundle.getBoolean("isUserCanceling");
            } else {
                this.wirelessTech = arguments.getString("EXTRA_WIRELESS_CAPABILITIES");
            }
            this.vehicleOemId = arguments.getString("vehicleOEMId");
            this.invokedFromWallet = arguments.getBoolean("invoked_from_wallet");
            this.friendlyName = arguments.getString("EXTRA_FRIENDLY_NAME");
            this.nfcPlacementGraphicsId = arguments.getString("EXTRA_NFC_PLACEMENT_GRAPHICS_ID");
            this.carKeyIssue = arguments.getBoolean("car_key_issue");
            this.pairingConfig = (PairingConfig) arguments.getParcelable("pairingConfig");
            Logger.v("oem nfc graphics: " + this.nfcPlacementGraphicsId);
            LocalBroadcastManager.getInstance(this.mActivity).registerReceiver(this.keyStatusReceiver, new IntentFilter("com.miui.dalmedor.action.NOTIFY_KEY_STATUS_IN_OP"));
            this.pairingViewModel = new ViewModelProvider(this.mActivity).get(AccessControlViewModel.class);
            this.evreZaViewModel = new ViewModelProvider(this.mActivity).get(EvreZaViewModel.class);
            this.pairingViewModel.getAccessControlResult().observe(this.mActivity, result -> onAccessControlResult(result));
            this.evreZaViewModel.getProductData().observe(this.mActivity, result -> onPlacementResult(result));
            this.evreZaViewModel.getUwbData().observe(this.mActivity, response -> onCardImageLoaded(response));
            this.evreZaViewModel.getPairingData().observe(this.mActivity, result -> onPairingDataResult(result));
            this.evreZaViewModel.getUpdateData().observe(this.mActivity, result -> onProductInfoResult(result));
            // Only this observer uses the fragment as its lifecycle owner; the others use the
            // activity.
            this.evreZaViewModel.getIntentData().observe(this, intent -> handleResultIntent(intent));
            OneTrackHelper.EventParams trackParams = new OneTrackHelper.EventParams();
            trackParams.putParam("tsm_screenName", "tsm_carkeyIssuing").putParam("tsm_carBrandId", this.vehicleBrandId).putParam("tsm_sourceChannel", arguments.getString("tsm_sourceChannel"));
            OneTrackHelper.track("tsm_dalmeDorFragment", trackParams);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.car_key_pairing, viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        setLaunchDoubleClick(false, 0);
        ActionBarUtils.resetTitleAndHomeAsUp(this.mActivity, true);
        this.headLayout = view.findViewById(R.id.head_layout);
        this.guideImage = (URLImageView) view.findViewById(R.id.guide);
        this.bottomLayout = view.findViewById(R.id.bottom_layout);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
        this.progressText = (TextView) view.findViewById(R.id.tv_progress_text);
        this.progressPercentageView = (TextView) view.findViewById(R.id.tv_progress_percentage);
        this.titleView = (TextView) view.findViewById(R.id.title);
        this.descView = (TextView) view.findViewById(R.id.desc);
        showProgressMessage(getString(R.string.car_key_pairing_preparing));
        // Card issue runs skip access control and load card info directly.
        if (this.carKeyIssue) {
            this.evreZaViewModel.loadCardInfo();
        } else {
            this.pairingViewModel.requestAccessControl("ISSUE", this.vehicleBrandId);
        }
    }

    @Override
    public boolean onHomeItemSelected(MenuItem menuItem) {
        // While interceptBack is set, the home press is consumed and nothing else happens.
        if (menuItem.getItemId() == android.R.id.home) {
            if (this.interceptBack) {
                return true;
            }
            this.userCanceling = true;
            cancelPairingRequest();
        }
        return super.onHomeItemSelected(menuItem);
    }

    /**
     * Stops the timer and the NFC wait, and removes every handler message, including a pending
     * status update or preparation failure. A run that is not completed schedules the launch with
     * no delay.
     */
    @Override
    public void onDestroy() {
        stopProgressTimer();
        this.nfcWaiter.cancel();
        this.handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this.mActivity).unregisterReceiver(this.keyStatusReceiver);
        if (!this.opCompleted) {
            setLaunchDoubleClick(true, 0);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AccessControlDialog accessControlDialog2 = this.accessControlDialog;
        if (accessControlDialog2 != null) {
            accessControlDialog2.release();
            this.accessControlDialog = null;
        }
        Dialog dialog = this.bleDialog;
        if (dialog != null && dialog.isShowing()) {
            this.bleDialog.dismissWithoutAnimation();
        }
        BroadcastReceiver broadcastReceiver = this.bluetoothReceiver;
        if (broadcastReceiver != null) {
            this.mActivity.unregisterReceiver(broadcastReceiver);
        }
        // A run that is not completed, has not reached key creation and was not already cancelled
        // by the user sends a cancel request as the view goes away.
        if (!this.opCompleted && !this.interceptBack && !this.userCanceling) {
            cancelPairingRequest();
        }
        // An NFC run torn down during key creation turns interception back on.
        if (TextUtils.equals(this.wirelessTech, "NFC") && !this.opCompleted && this.interceptBack) {
            InternalDaemonService.cccIntercept = true;
        }
        super.onDestroyView();
    }

    /**
     * Saves the four values that onPostCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("EXTRA_WIRELESS_CAPABILITIES", this.wirelessTech);
        bundle.putBoolean("isCompleteOP", this.opCompleted);
        bundle.putBoolean("isInterceptBack", this.interceptBack);
        bundle.putBoolean("isUserCanceling", this.userCanceling);
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtils.setMarginHorizontal(this.guideImage, R.dimen.car_key_pairing_footer_margin_horizontal);
        ViewUtils.setMarginHorizontal(this.headLayout, R.dimen.car_key_pairing_title_margin_horizontal);
        ViewUtils.setBottomMargin(this.headLayout, R.dimen.car_key_pairing_head_margin_bottom);
        ViewUtils.setMarginHorizontal(this.bottomLayout, R.dimen.progress_horizontal_margin);
    }

    /**
     * Clears nfcPending, then either sends the pending wireless type update or starts
     * onBackgroundInit on the executor, which leads to key creation.
     */
    protected void onResumePairing() {
        this.nfcPending = false;
        if (this.pendingWirelessUpdate) {
            this.pendingWirelessUpdate = false;
            sendWirelessTypeUpdate();
            return;
        }
        this.executor.execute(() -> onBackgroundInit());
    }

    /**
     * Holds the fragment weakly and ignores replies once the fragment is gone or inactive. Success
     * and error both end the screen the same way.
     */
    private static class CancelCallback implements ResultCallback<byte[]> {
        private final WeakReference<CarKeyPairingFragment> activityRef;

        public CancelCallback(CarKeyPairingFragment carKeyPairingFragment) {
            this.activityRef = new WeakReference<>(carKeyPairingFragment);
        }

        @Override
        public void onResult(byte[] bArr) {
            CarKeyPairingFragment carKeyPairingFragment = this.activityRef.get();
            if (carKeyPairingFragment != null && carKeyPairingFragment.isFragmentActive()) {
                carKeyPairingFragment.finishAfterCancel();
            }
        }

        @Override
        public void onError(Throwable th) {
            CarKeyPairingFragment carKeyPairingFragment = this.activityRef.get();
            if (carKeyPairingFragment != null && carKeyPairingFragment.isFragmentActive()) {
                carKeyPairingFragment.finishAfterCancel();
            }
        }
    }

    /**
     * Passes key creation statuses and errors to the fragment, with the same weak reference and
     * active check.
     */
    private static class PairingCallback implements ResultCallback<EvreZaData> {
        private final WeakReference<CarKeyPairingFragment> activityRef;

        public PairingCallback(CarKeyPairingFragment carKeyPairingFragment) {
            this.activityRef = new WeakReference<>(carKeyPairingFragment);
        }

        @Override
        public void onResult(EvreZaData evreZaData) {
            CarKeyPairingFragment carKeyPairingFragment = this.activityRef.get();
            if (carKeyPairingFragment != null && carKeyPairingFragment.isFragmentActive()) {
                carKeyPairingFragment.onPairingStatus(evreZaData);
            }
        }

        @Override
        public void onError(Throwable th) {
            CarKeyPairingFragment carKeyPairingFragment = this.activityRef.get();
            if (carKeyPairingFragment != null && carKeyPairingFragment.isFragmentActive()) {
                carKeyPairingFragment.onPairingError(th);
            }
        }
    }

    /**
     * Answers the removeKey call in prepareCarKey. Success goes on to the tech check, and failure
     * goes to onPrepareError.
     */
    private static class UwbCheckCallback implements ResultCallback<Void> {
        private final WeakReference<CarKeyPairingFragment> activityRef;

        public UwbCheckCallback(CarKeyPairingFragment carKeyPairingFragment) {
            this.activityRef = new WeakReference<>(carKeyPairingFragment);
        }

        @Override
        public void onResult(Void result) {
            CarKeyPairingFragment carKeyPairingFragment = this.activityRef.get();
            if (carKeyPairingFragment != null && carKeyPairingFragment.isFragmentActive()) {
                carKeyPairingFragment.checkUwbAvailability();
            }
        }

        @Override
        public void onError(Throwable th) {
            CarKeyPairingFragment carKeyPairingFragment = this.activityRef.get();
            if (carKeyPairingFragment != null && carKeyPairingFragment.isFragmentActive()) {
                carKeyPairingFragment.onPrepareError(th);
            }
        }
    }

    /**
     * Answers the supported tech query; both success and error lead to a tech choice instead of
     * ending the run.
     */
    private static class UwbTechsCallback implements ResultCallback<List<Integer>> {
        private final WeakReference<CarKeyPairingFragment> activityRef;

        public UwbTechsCallback(CarKeyPairingFragment carKeyPairingFragment) {
            this.activityRef = new WeakReference<>(carKeyPairingFragment);
        }

        @Override
        public void onResult(List<Integer> list) {
            CarKeyPairingFragment carKeyPairingFragment = this.activityRef.get();
            if (carKeyPairingFragment != null && carKeyPairingFragment.isFragmentActive()) {
                carKeyPairingFragment.handleSupportedTechs(list);
            }
        }

        @Override
        public void onError(Throwable th) {
            CarKeyPairingFragment carKeyPairingFragment = this.activityRef.get();
            if (carKeyPairingFragment != null && carKeyPairingFragment.isFragmentActive()) {
                carKeyPairingFragment.handleUwbCheckError(th);
            }
        }
    }

    /**
     * Only logs the result. It holds no fragment, and the pairing flow does not wait for the
     * update.
     */
    private static class WirelessUpdateCallback implements ResultCallback<byte[]> {
        public WirelessUpdateCallback() {
        }

        @Override
        public void onResult(byte[] bArr) {
            Logger.i("update wireless type success");
        }

        @Override
        public void onError(Throwable th) {
            Logger.e("update wireless type onError,", th);
        }
    }
}
