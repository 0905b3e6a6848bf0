/*
 * Decides where an incoming launch of this activity goes and relays the outcome back to whoever
 * started it. onCreate picks a theme from the launch URI, then either routes the intent at once,
 * shows the card package screen, or runs the CTA check. Confirming the CTA leads to an account
 * check, which either answers a login callback or calls routeIncomingIntent. routeIncomingIntent
 * reads a URI from the intent data or from an NDEF record, handles door-key, car-key sharing and
 * pairing links, then card actions, then named intent actions, and falls back to the card list.
 * Results of activities started for a result come back through onActivityResult, which offers them
 * to the CTA helper, then the shown fragment, then the caller's callback and result.
 */
package com.miui.tsmclient.ui;

import android.accounts.Account;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.miui.tsmclient.R;
import com.miui.dalmedor.evreza.iccoa2.api.EvreZaCallbackParcelable;
import com.miui.dalmedor.ui.AutoRechargeSettingActivity;
import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.ui.CardHolderAndroidVEntranceActivity;
import com.miui.dalmedor.ui.CardHolderEntranceActivity;
import com.miui.dalmedor.ui.CardIntroActivity;
import com.miui.dalmedor.ui.CardPackageFragment;
import com.miui.dalmedor.ui.CtaCheckable;
import com.miui.dalmedor.ui.IssuedTransCardListActivity;
import com.miui.dalmedor.ui.MiPayEntranceActivity;
import com.miui.dalmedor.ui.MifareCardListActivity;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.entity.AddAccountCallback;
import com.miui.dalmedor.entity.CTAHelper;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.ui.bankcard.BankCardIntroGartazaAuthActivity;
import com.miui.tsmclient.ui.clean.CleanSeCardActivity;
import com.miui.tsmclient.ui.evreza.CarKeyAddSharingKeyActivity;
import com.miui.tsmclient.ui.evreza.CarKeyConfirmSharingActivity;
import com.miui.tsmclient.ui.evreza.CarKeyInputNameActivity;
import com.miui.dalmedor.ui.evreza.CarKeyListActivity;
import com.miui.dalmedor.ui.evreza.CarKeyOEMListActivity;
import com.miui.tsmclient.ui.door.DoorCardActionIssueActivity;
import com.miui.dalmedor.ui.door.DoorCardSelectActivity;
import com.miui.dalmedor.ui.pay.DranoNexActivity;
import com.miui.dalmedor.ui.records.BankCardTradingDetailActivity;
import com.miui.dalmedor.ui.records.BankCardTradingRecordsActivity;
import com.miui.dalmedor.ui.settings.SwipingCardSettingsActivity;
import com.miui.dalmedor.ui.settings.UniSettingsActivity;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.tsmclient.util.LaunchGuard;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NextPayLinkUtils;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.tsmclient.util.VersionUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.tsmclientsdk.MiTsmResponseParcelable;

import account.AccountManagerHelper;
import app.privacy.OpenServiceFragment;
import nxp.uwb.ByteUtils;
import app.remote.DkfResult;
import tracking.AnalyticsTracker;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stays alive while a child activity started for a result runs, so that child's result can be
 * passed on; launches that need no answer finish this activity right away.
 */
public class MainActivity extends BaseActivity implements CtaCheckable {
    /**
     * Built in onCreate with ctaListener and the launch extras; initContent replaces it with a
     * helper whose confirm only shows CardPackageFragment. onActivityResult offers each result to
     * it before the fragment sees it.
     */
    private CTAHelper ctaHelper;
    private AccountManagerHelper accountHelper = new AccountManagerHelper();
    /**
     * Read by loadLoginCallback from the "login_callback" extra; when set, the account outcome
     * goes to it and the activity finishes instead of routing the intent.
     */
    private MiTsmResponseParcelable loginCallback;
    /**
     * Written by showFragment and restoreFragment, saved in onSaveInstanceState, and read back on
     * recreation to find the fragment again.
     */
    private String fragmentName;
    /**
     * Receives the menu callbacks and activity results while it is set; when it is null, results
     * go to the caller's callback instead.
     */
    private ProgressFragment fragment;

    /**
     * Exact host matches send a link to the car key sharing flow in routeIncomingIntent; a
     * subdomain of a listed host does not match.
     */
    private static List<String> evreZaHosts = Arrays.asList(
            "staging.wallet-api.example", "evreza.wallet-api.example",
            "tsm-gateway-test.vivo.com.cn", "wallet-relayserver-cn-test01.wanyol.com",
            "evreza.vivo.com.cn", "ccc-relay.finzjr.com",
            "wallet.apple.com.cn", "cert-wallet.apple.com.cn",
            "dk-sharing-cn-e2e.bmw.com", "dk-sharing-cn-prod.bmw.com");

    /**
     * Source channels for which issuing a MIFARE_ENTRANCE card opens CarKeyListActivity instead of
     * the MIFARE list entry.
     */
    private static List<String> carKeyOemList = Arrays.asList("byd");

    /**
     * Answers the CTA check started in onCreate. A launch with the CTA_CONFIRM action only wants
     * the CTA answer, so both branches set a result and finish; any other launch goes on to the
     * account check or reports the cancel.
     */
    private CTAHelper.CTAListener ctaListener = new CTAHelper.CTAListener() {
        @Override
        public void onCTACanceled() {
            if (TextUtils.equals(getIntent().getAction(), "com.miui.tsmclient.action.CTA_CONFIRM")) {
                setResult(20022);
            } else {
                // The caller's callback gets error 20022 with the cancel text, and the activity
                // result becomes the default set by setDefaultResult.
                sendCallbackResult(MainActivity.this, createErrorIntent(MainActivity.this, 20022));
                setDefaultResultFrom(MainActivity.this);
            }
            finish();
        }

        @Override
        public void onCTAConfirmed() {
            // A CTA_CONFIRM caller gets RESULT_CANCELED on confirm, while a cancel gives result
            // 20022, so the two outcomes stay distinguishable.
            if (TextUtils.equals(getIntent().getAction(), "com.miui.tsmclient.action.CTA_CONFIRM")) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                continueAfterCtaConfirmed(MainActivity.this);
            }
        }
    };

    /**
     * The login callback must be loaded first, because respondWithSuccess and respondWithError
     * choose their path by whether it is set. An account with a non-null name skips ensureAccount;
     * if the account exists but its name is null, ensureAccount calls onSuccess at once, which
     * leads to the same respondWithSuccess.
     */
    private void checkAccountAndContinue() {
        loadLoginCallback();
        Account account = accountHelper.getAccount(this);
        if (account != null && account.name != null) {
            respondWithSuccess();
        } else {
            ensureAccount(new AccountCallback(this));
        }
    }

    /**
     * The message is always the cancel string, whatever the code; deliverCallbackResult reads both
     * extras back.
     */
    private Intent buildErrorIntent(int code) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_DIGITAL_KEY_ERROR_CODE", code);
        intent.putExtra("EXTRA_DIGITAL_KEY_ERROR_MESSAGE", getString(R.string.cancel));
        return intent;
    }

    /**
     * Does nothing unless the launch extras hold a "callback" parcelable. A null result becomes
     * error -1 with an empty message, and a missing error code also defaults to -1 and counts as
     * an error. Only code 0 calls onResult, with a bundle carrying the code and the
     * EXTRA_DIGITAL_KEY_DATA parcelable.
     */
    private void deliverCallbackResult(Intent data) {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("callback")) {
            EvreZaCallbackParcelable callback = bundle.getParcelable("callback");
            if (callback != null) {
                if (data == null) {
                    Logger.debug("occur error for issuing due to result is empty");
                    callback.onError(new DkfResult(-1, "").toString());
                } else {
                    int errorCode = data.getIntExtra("EXTRA_DIGITAL_KEY_ERROR_CODE", -1);
                    if (errorCode != 0) {
                        callback.onError(new DkfResult(errorCode, data.getStringExtra("EXTRA_DIGITAL_KEY_ERROR_MESSAGE")).toString());
                    } else {
                        Bundle response = new Bundle();
                        response.putInt("EXTRA_DIGITAL_KEY_ERROR_CODE", errorCode);
                        response.putParcelable("EXTRA_DIGITAL_KEY_DATA", data.getParcelableExtra("EXTRA_DIGITAL_KEY_DATA"));
                        callback.onResult(response);
                    }
                }
            }
        }
    }

    /**
     * Takes the first record of the first NDEF message and turns its payload bytes into a String
     * with the platform default charset; returns null when there are no messages.
     */
    private String readNdefPayload() {
        Parcelable[] msgs = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (msgs != null && msgs.length > 0) {
            NdefRecord record = ((NdefMessage) msgs[0]).getRecords()[0];
            return new String(record.getPayload());
        }
        return null;
    }

    /**
     * True only when the card holder feature is enabled and the URI's action query parameter is
     * exactly the CARD_HOLDER action; onCreate uses it to choose the theme and to skip the CTA
     * path.
     */
    private boolean isCardHolderUri(Uri uri) {
        return DeviceUtils.isCardHolderEnabled() && uri != null
                && TextUtils.equals(uri.getQueryParameter("action"), "com.miui.tsmclient.action.CARD_HOLDER");
    }

    /**
     * Returns true once it has started an activity or handed off to the transit entry, and false
     * when the action is empty, no card info could be made, or the action is unknown, so
     * routeIncomingIntent falls through to its intent-action checks. For example, action=recharge
     * for a type whose transit card is already issued starts RechargeEntry with request code 3.
     */
    private boolean handleCardAction(String action, String cardType, String sourceChannel, Uri uri) {
        Logger.debug("action = " + action + ", cardType = " + cardType + ", sourceChannel = " + sourceChannel);
        Intent targetType = null;
        // needCardInfo: launch for a result, using quantity as the request code
        boolean needCardInfo = false;
        int quantity = 0;
        // Starting from the launch extras forwards everything the caller sent, along with the keys
        // added below.
        Bundle args = getIntent().getExtras();
        if (args == null) {
            args = new Bundle();
        }
        // Without SE support every link is treated as a QR bank card before the card info is
        // built, so the branches below see that type.
        if (!AppEnvironment.isSeSupported()) {
            cardType = "QRBANKCARD";
        }
        // A door card link names the door card's kind by number (key_mifare_card_type), not a card type.
        CardInfo cardInfo = TextUtils.equals(action, "issue_mifare") ? new MifareCardInfo()
                : CardInfoFactory.makeCardInfo(cardType, null);
        if (!TextUtils.isEmpty(action) && cardInfo != null) {
            // The bank card test comes before the type-string tests, so a bank card never reaches
            // the MIFARE or intro branches. These branches use request code 0, except card intro,
            // which uses 1.
            if (TextUtils.equals(action, "issue")) {
                if (cardInfo.isBankCard()) {
                    needCardInfo = true;
                    targetType = new Intent(this, BankCardIntroGartazaAuthActivity.class);
                } else if ("MIFARE_ENTRANCE".equals(cardType)) {
                    needCardInfo = true;
                    if (carKeyOemList.contains(sourceChannel)) {
                        targetType = new Intent(this, CarKeyListActivity.class);
                    } else {
                        targetType = NextPayLinkUtils.createActivityIntent(this, "MifareListEntry");
                    }
                } else if (!"EVREZA".equals(cardType)) {
                    needCardInfo = true;
                    quantity = 1;
                    targetType = NextPayLinkUtils.createActivityIntent(this, "CardIntroEntry");
                } else {
                    needCardInfo = true;
                    targetType = new Intent(this, CarKeyListActivity.class);
                }
            } else if (TextUtils.equals(action, "issue_mifare")) {
                needCardInfo = true;
                targetType = NextPayLinkUtils.createActivityIntent(this, "NewMifareCardEntry");
                // cardType has to be a decimal number here, since it names the door card's kind.
                args.putInt("key_mifare_card_type", Integer.valueOf(cardType));
                // The product id and token come from the link's query parameters and go to the
                // target intent, not into args.
                targetType.putExtra("extra_door_card_product_id", uri.getQueryParameter("product_id"));
                targetType.putExtra("extra_mifare_door_card_issuer_token", uri.getQueryParameter("token"));

                cardInfo = new MifareCardInfo();
            } else if (TextUtils.equals(action, "recharge")) {
                CardInfoManager manager = CardInfoManager.getInstance(getApplicationContext());
                CardInfo quick = manager.getTransCard(cardInfo.mCardType);
                if (quick != null && quick.mHasIssue) {
                    cardInfo.mHasIssue = true;
                    needCardInfo = true;
                    quantity = 3;
                    targetType = NextPayLinkUtils.createActivityIntent(this, "RechargeEntry");
                    // The recharge screen is asked to check the card status again.
                    args.putBoolean("need_check_card_status", true);
                } else {
                    // openTransitEntry finishes this activity, so returning true keeps the caller
                    // from routing further.
                    openTransitEntry();
                    return true;
                }
            } else if (TextUtils.equals(action, "auto_recharge_setting")) {
                needCardInfo = true;
                targetType = new Intent(this, AutoRechargeSettingActivity.class);
            } else if (TextUtils.equals(action, "mipay_list")) {
                needCardInfo = true;
                targetType = new Intent(this, MiPayEntranceActivity.class);
            } else if (TextUtils.equals(action, "transit_detail")) {
                needCardInfo = true;
                targetType = new Intent(this, IssuedTransCardListActivity.class);
            } else if (TextUtils.equals(action, "uni_settings")) {
                needCardInfo = true;
                targetType = new Intent(this, UniSettingsActivity.class);
            } else if (TextUtils.equals(action, "giveCard")) {
                needCardInfo = true;
                targetType = new Intent(this, GiftCardActivity.class);
            } else {
                // The card holder entry is started without a result and this activity then
                // finishes; from SDK 34 on a different entrance activity is used.
                if (TextUtils.equals(action, "com.miui.tsmclient.action.CARD_HOLDER")) {
                    if (ViewUtils.isSdkAbove34()) {
                        targetType = CardHolderAndroidVEntranceActivity.createIntent(this);
                    } else {
                        targetType = CardHolderEntranceActivity.createIntent(this, CardPackageFragment.class);
                    }
                    needCardInfo = false;
                } else {
                    return false;
                }
            }

            // Every action except card holder gets the card info under "card_info", replacing any
            // card_info from the launch extras.
            if (!TextUtils.equals(action, "com.miui.tsmclient.action.CARD_HOLDER")) {
                args.putParcelable("card_info", cardInfo);
            }
            if (!TextUtils.isEmpty(sourceChannel)) {
                args.putString("extra_source_channel", sourceChannel);
            }
            targetType.putExtras(args);
            // Limits the intent to this app's own package, so the NextPayLinkUtils intents cannot
            // resolve elsewhere.
            targetType.setPackage("com.miui.tsmclient");

            // quantity doubles as the request code: 0 by default, 1 for card intro, 3 for
            // recharge.
            if (needCardInfo) {
                startActivityForResult(targetType, quantity);
            } else {
                startActivity(targetType);
                finish();
            }
            return true;
        }
        return false;
    }

    /**
     * Asks the account helper to add an account only when none exists; otherwise it reports
     * success at once with the existing one.
     */
    private void ensureAccount(AddAccountCallback callback) {
        Account account = accountHelper.getAccount(this);
        if (account == null) {
            accountHelper.addAccount(this, callback);
        } else {
            callback.onSuccess(account);
        }
    }

    /**
     * The static bridges here let ctaListener and the static AccountCallback reach this activity's
     * private methods through an explicit instance.
     */
    static void reportErrorFrom(MainActivity activity, int code, String msg) {
        activity.respondWithError(code, msg);
    }

    static void reportSuccessFrom(MainActivity activity) {
        activity.respondWithSuccess();
    }

    /**
     * With a login callback the account error's code and message are passed through unchanged.
     * Without one, the caller's callback gets error 35008 with the cancel text and the default
     * result is set. Either way the activity finishes.
     */
    private void respondWithError(int code, String msg) {
        if (loginCallback != null) {
            loginCallback.notifyError(code, msg);
        } else {
            Intent data = buildErrorIntent(35008);
            deliverCallbackResult(data);
            setDefaultResult();
        }
        finish();
    }

    /**
     * Without a login callback, this is the point where an accepted CTA and a present account lead
     * on to routing the intent.
     */
    private void respondWithSuccess() {
        if (loginCallback != null) {
            loginCallback.notifyResult(new Bundle());
            finish();
        } else {
            routeIncomingIntent();
        }
    }

    static void continueAfterCtaConfirmed(MainActivity activity) {
        activity.checkAccountAndContinue();
    }

    /**
     * A link with the iccoa scheme gets result 20102 and error code -1 in the data; every other
     * launch gets RESULT_CANCELED.
     */
    private void setDefaultResult() {
        Uri uri = getIntent().getData();
        if (uri != null && "iccoa".equals(uri.getScheme())) {
            Intent intent = new Intent();
            intent.putExtra("EXTRA_DIGITAL_KEY_ERROR_CODE", -1);
            setResult(20102, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
    }

    static void setDefaultResultFrom(MainActivity activity) {
        activity.setDefaultResult();
    }

    static void sendCallbackResult(MainActivity activity, Intent data) {
        activity.deliverCallbackResult(data);
    }

    static Intent createErrorIntent(MainActivity activity, int code) {
        return activity.buildErrorIntent(code);
    }

    /**
     * Checks are ordered and each match returns: account cards extra, door key host, sharing
     * hosts, pairing host, typed card link, named actions, start extras, and finally the card
     * list. A URI from an NDEF record is handled the same way as one in the intent data.
     */
    private void routeIncomingIntent() {
        Intent intent = getIntent();
        Uri targetUri = intent.getData();
        if (targetUri == null) {
            if (intent.hasExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)) {
                targetUri = Uri.parse(readNdefPayload());
            }
        }
        // Passing 0 and 0 turns off the transition animation, so this activity does not visibly
        // flash while it hands off; the same call appears below.
        if (targetUri == null && intent.hasExtra("account_cards_type")) {
            startActivity(NextPayLinkUtils.createActivityIntent(this, "AccountCardsEntry"));
            overridePendingTransition(0, 0);
            finish();
            return;
        } else if (targetUri != null) {
            Intent target;
            String host = targetUri.getHost();
            String type = targetUri.getQueryParameter("type");
            // Door key links go with their URI to DoorCardActionIssueActivity with request code 0,
            // and this activity stays alive for the result; devices without SE get a toast and
            // finish.
            if ("keycard".equals(host)) {
                if (AppEnvironment.isSeSupported()) {
                    target = new Intent(this, DoorCardActionIssueActivity.class);
                    target.setData(targetUri);
                    startActivityForResult(target, 0);
                    overridePendingTransition(0, 0);
                    return;
                } else {
                    showUnsupportedDevice();
                    return;
                }
            } else if (evreZaHosts.contains(host)) {
                if (AppEnvironment.isSeSupported()) {
                    String vehicleBrandId;
                    // iccoa sharing links take their fields from query parameters, except the
                    // vehicle id, which comes from the intent's "vehicleID" bytes and is passed
                    // both raw and as hex. The brand id is the last path segment: a path of /a/b
                    // gives "b". The result comes back with request code 13.
                    if ("iccoa".equals(targetUri.getScheme())) {
                        target = new Intent(this, CarKeyAddSharingKeyActivity.class);
                        String friendlyName = targetUri.getQueryParameter("friendlyName");
                        String fromWallet = targetUri.getQueryParameter("fromWallet");
                        String sessionID = targetUri.getQueryParameter("sessionID");
                        byte[] vehicleId = intent.getByteArrayExtra("vehicleID");
                        String technologies = targetUri.getQueryParameter("technology");
                        List<String> pathSegments = targetUri.getPathSegments();
                        vehicleBrandId = pathSegments.get(pathSegments.size() - 1);
                        target.putExtra("friendlyName", friendlyName);
                        target.putExtra("vehicleOEMId", ByteUtils.bytesToHex(vehicleId));
                        target.putExtra("vehicleBrandId", vehicleBrandId);
                        target.putExtra("sessionID", sessionID);
                        target.putExtra("invoked_from_wallet", fromWallet);
                        target.putExtra("vehicleID", vehicleId);
                        target.putExtra("protocolType", "ICCOA_V2");
                        target.putExtra("sourceType", 4);
                        target.putExtra("shareID", intent.getStringExtra("shareID"));
                        target.putExtra("EXTRA_WIRELESS_CAPABILITIES", technologies);
                        startActivityForResult(target, 13);
                        return;
                    }
                    target = new Intent(this, CarKeyConfirmSharingActivity.class);
                    if ("digitalkeysharing".equals(targetUri.getScheme())) {
                        targetUri = Uri.parse(targetUri.toString().replace("digitalkeysharing", "https"));
                    }
                    target.setData(targetUri);
                    startActivity(target);
                    finish();
                    return;
                } else {
                    showUnsupportedDevice();
                    return;
                }
            } else if ("digitalkeypairing.org".equals(host)) {
                String vehicleBrandId;
                List<String> pathSegments;
                // the pairing code travels in the URI fragment, so it is left out of the log
                Logger.info("pairing with uri = " + targetUri.buildUpon().fragment(null).build());
                if (AppEnvironment.isSeSupported()) {
                    String technologies;
                    // iccoa pairing passes the same fields as iccoa sharing, but without
                    // sourceType and shareID, and passes on the caller's callback parcelable when
                    // present; it also uses request code 13.
                    if ("iccoa".equals(targetUri.getScheme())) {
                        target = new Intent(this, CarKeyInputNameActivity.class);
                        String friendlyName = targetUri.getQueryParameter("friendlyName");
                        String fromWallet = targetUri.getQueryParameter("fromWallet");
                        String sessionID = targetUri.getQueryParameter("sessionID");
                        byte[] vehicleId = intent.getByteArrayExtra("vehicleID");
                        technologies = targetUri.getQueryParameter("technology");
                        pathSegments = targetUri.getPathSegments();
                        vehicleBrandId = pathSegments.get(pathSegments.size() - 1);
                        target.putExtra("friendlyName", friendlyName);
                        target.putExtra("vehicleOEMId", ByteUtils.bytesToHex(vehicleId));
                        target.putExtra("vehicleBrandId", vehicleBrandId);
                        target.putExtra("sessionID", sessionID);
                        target.putExtra("invoked_from_wallet", fromWallet);
                        target.putExtra("vehicleID", vehicleId);
                        target.putExtra("protocolType", "ICCOA_V2");
                        target.putExtra("EXTRA_WIRELESS_CAPABILITIES", technologies);
                        if (intent.hasExtra("callback")) {
                            target.putExtra("callback", (EvreZaCallbackParcelable) intent.getParcelableExtra("callback"));
                        }
                        startActivityForResult(target, 13);
                        return;
                    }
                    // CCC pairing: the pairing code is the text after "pwd=" in the fragment. A
                    // fragment of "pwd=1234" splits into "" and "1234", so the code is "1234"; a
                    // fragment without "pwd=" gives one section and the code stays null.
                    pathSegments = targetUri.getPathSegments();
                    vehicleBrandId = pathSegments.get(pathSegments.size() - 1);
                    technologies = targetUri.getQueryParameter("technology");
                    String placement = targetUri.getQueryParameter("graphics");
                    String fromWallet = targetUri.getQueryParameter("fromWallet");
                    String friendlyName = targetUri.getQueryParameter("friendlyName");
                    String pairingCode = null;
                    String pwd = targetUri.getFragment();
                    String[] pwdSections = Pattern.compile("pwd=").split(pwd);
                    if (pwdSections.length > 1) {
                        pairingCode = pwdSections[1];
                    }
                    // The log shows the pairing code only as a mask, or as null when it is absent.
                    Logger.info("brandId=" + vehicleBrandId + ", tech=" + technologies + ", graphics=" + placement + ", fromWallet=" + fromWallet + ", friendlyName=" + friendlyName + ", pwd=" + (pairingCode == null ? null : "******"));
                    target = new Intent(this, CarKeyInputNameActivity.class);
                    target.putExtra("EXTRA_FRIENDLY_NAME", friendlyName);
                    target.putExtra("EXTRA_VEHICLE_BRAND_ID", vehicleBrandId);
                    target.putExtra("EXTRA_PAIRING_CODE", pairingCode);
                    if (!TextUtils.isEmpty(technologies)) {
                        target.putExtra("EXTRA_WIRELESS_CAPABILITIES", technologies);
                    }
                    int len;
                    // Only a graphics value longer than 8 characters is passed, trimmed to its
                    // last 8: "abcdefghij" (length 10) gives substring(2, 10) = "cdefghij". A
                    // value of exactly 8 characters is not passed.
                    if (!TextUtils.isEmpty(placement) && placement.length() > 8) {
                        len = placement.length();
                        target.putExtra("EXTRA_NFC_PLACEMENT_GRAPHICS_ID", placement.substring(len - 8, len));
                    }
                    // invoked_from_wallet is true unless fromWallet is exactly "false", so a
                    // missing value counts as true. The source channel is "url" when fromWallet is
                    // missing or empty and "app" otherwise. The result comes back with request
                    // code 11.
                    target.putExtra("invoked_from_wallet", !TextUtils.equals("false", fromWallet));
                    target.putExtra("tsm_sourceChannel", TextUtils.isEmpty(fromWallet) ? "url" : "app");
                    target.putExtra("protocolType", "CCC");
                    startActivityForResult(target, 11);
                    return;
                } else {
                    showUnsupportedDevice();
                    return;
                }
            }
            // Links without source_channel are attributed to "dalmedor".
            String sourceChannel = targetUri.getQueryParameter("source_channel");
            if (TextUtils.isEmpty(sourceChannel)) {
                sourceChannel = "dalmedor";
            }
            // Links without a type only add extras to this activity's own intent. The launch below
            // copies those extras on, because every later branch copies getIntent()'s extras.
            if (TextUtils.isEmpty(type)) {
                String cardGroupType = targetUri.getQueryParameter("card_group_type");
                if (!TextUtils.isEmpty(cardGroupType)) {
                    // card_group_type must parse as an integer.
                    intent.putExtra("card_group_type", Integer.valueOf(cardGroupType));
                }
                intent.putExtra("extra_source_channel", sourceChannel);
            } else {
                String action = targetUri.getQueryParameter("action");
                Map<String, String> params = new HashMap<>();
                params.put("param_source_channel", sourceChannel);
                // Only typed links record the source-channel event.
                AnalyticsTracker.getInstance().trackEvent("common", "key_source_channel_type", params);
                // When handleCardAction declines the link, the intent action and extras below
                // still decide the target.
                if (handleCardAction(action, type, sourceChannel, targetUri)) {
                    return;
                }
            }
        }
        // Each named action starts its screen for a result with its own request code (1, 5 to 10,
        // 12 or 14), passing all launch extras, so this activity stays to relay the result.
        Bundle args = intent.getExtras();
        String action = intent.getAction();
        if ("com.miui.tsmclient.action.INTRODUCTION".equals(action)) {
            openTransitEntry();
            return;
        } else if ("com.miui.tsmclient.action.ISSUE".equals(action)) {
            launchActivityForClass(CardIntroActivity.class, 1);
            return;
        } else if ("com.miui.tsmclient.action.MIPAY_TRADING_RECORDS".equals(action)) {
            launchActivityForClass(BankCardTradingRecordsActivity.class, 5);
            return;
        } else if ("com.miui.tsmclient.action.MIPAY_TRADING_RECORD_DETAIL".equals(action)) {
            launchActivityForClass(BankCardTradingDetailActivity.class, 6);
            return;
        } else if ("com.miui.tsmclient.action.CLEAN_SE".equals(action)) {
            launchActivityForClass(CleanSeCardActivity.class, 7);
            return;
        } else if ("com.miui.tsmclient.action.SWIPING_CARD_SETTINGS".equals(action)) {
            launchActivityForClass(SwipingCardSettingsActivity.class, 8);
            return;
        } else if ("com.miui.tsmclient.action.PAY_TOOL".equals(action)) {
            launchActivityForClass(DranoNexActivity.class, 9);
            return;
        } else if ("com.miui.tsmclient.action.COMMUNITY_CARD_APPLY_RECORD".equals(action)) {
            launchActivityForClass(MifareCardListActivity.class, 10);
            return;
        } else if ("com.miui.tsmclient.action.DOOR_CARD_SELECT".equals(action)) {
            launchActivityForClass(DoorCardSelectActivity.class, 12);
            return;
        } else if ("com.miui.tsmclient.action.ICCOA_CONFIRM".equals(action)) {
            launchActivityForClass(CarKeyOEMListActivity.class, 14);
            return;
        } else if (args != null) {
            String cardType = args.getString("key_default_card_type");
            int quantity = args.getInt("key_card_quantity");
            if (!TextUtils.isEmpty(cardType) || quantity > 0) {
                openTransitEntry();
                return;
            }
        }
        // Fallback: the card list with CLEAR_TOP and all launch extras, after which this activity
        // finishes.
        Intent intent2 = NextPayLinkUtils.createActivityIntent(this, "CardListEntry");
        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent2.putExtras(getIntent());
        startActivity(intent2);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * The field is set only when the extra is present, so an intent without one, such as a later
     * onNewIntent, keeps the callback loaded earlier.
     */
    private void loadLoginCallback() {
        Intent intent = getIntent();
        if (intent.getParcelableExtra("login_callback") != null) {
            loginCallback = (MiTsmResponseParcelable) intent.getParcelableExtra("login_callback");
        }
    }

    /**
     * Used only for a full-screen card holder launch below SDK 34. With the CTA accepted, a fresh
     * start shows CardPackageFragment. Otherwise the CTA helper is replaced by one that shows
     * CardPackageFragment on confirm and ignores cancel, and OpenServiceFragment is shown first.
     * On recreation the fragment is looked up by its saved name instead of being added again.
     */
    private void initContent(Bundle bundle) {
        if (PreferenceUtils.isCtaAccepted(this)) {
            if (bundle == null) {
                showFragment(new CardPackageFragment());
            } else {
                fragment = restoreFragment(bundle);
            }
        } else {
            Bundle bundle2 = new Bundle();
            bundle2.putBoolean("addSplitFlag", true);
            ctaHelper = new CTAHelper(this, new CTAHelper.CTAListener() {
                @Override
                public void onCTACanceled() {}

                @Override
                public void onCTAConfirmed() {
                    showFragment(new CardPackageFragment());
                }
            }, bundle2);
            if (bundle == null) {
                showFragment(new OpenServiceFragment());
            } else {
                fragment = restoreFragment(bundle);
            }
        }
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.card_holder_entrance);
            actionBar.setDisplayHomeAsUpEnabled(ViewUtils.needsStandardLayout(this));
        }
    }

    /**
     * Looks the fragment up by the name saved in onSaveInstanceState and casts it to
     * ProgressFragment.
     */
    private ProgressFragment restoreFragment(@NonNull Bundle bundle) {
        fragmentName = bundle.getString("fragment_name");
        return (ProgressFragment) ViewUtils.findFragmentByTag(this, fragmentName);
    }

    /**
     * Reached from the door key, sharing and pairing branches when the device lacks SE support; it
     * sets the same default result as a CTA cancel.
     */
    private void showUnsupportedDevice() {
        ViewUtils.showToastFromResource(this, R.string.device_does_not_support_open_car_key);
        setDefaultResult();
        finish();
    }

    /**
     * Forwards all launch extras and keeps this activity alive so onActivityResult can relay the
     * answer.
     */
    private void launchActivityForClass(Class<?> next, int requestCode) {
        Intent intent = new Intent(this, next);
        intent.putExtras(getIntent());
        startActivityForResult(intent, requestCode);
    }

    /**
     * Started without a result, so this activity finishes at once and its caller gets no result
     * from the transit entry.
     */
    private void openTransitEntry() {
        Intent intent = new Intent(this, TransitEntryActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    /**
     * Records the fragment's full class name as the name onSaveInstanceState saves.
     */
    public void showFragment(ProgressFragment f) {
        fragment = f;
        fragmentName = fragment.getClass().getName();
        ViewUtils.replaceContentFragment(this, fragment, false);
    }

    /**
     * Runs the CTA check of whichever helper is current.
     */
    @Override
    public void checkCta() {
        ctaHelper.check();
    }

    /**
     * Order matters: results the base class already handled stop here, then the CTA helper may
     * consume them, then the shown fragment gets them. Only without a fragment is the result
     * passed to the caller's callback, copied to this activity's own result, and the activity
     * finished.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!isResultHandled()) {
            if (ctaHelper == null || !ctaHelper.onActivityResult(requestCode, resultCode)) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                } else {
                    deliverCallbackResult(data);
                    setResult(resultCode, data);
                    finish();
                }
            }
        }
    }

    /**
     * The theme must be set before super.onCreate for it to take effect. A full-screen card holder
     * link routes at once from SDK 34 on, and otherwise shows the content; a card holder link
     * outside full-screen mode routes at once. Both skip the CTA and account checks. A fresh start
     * of any other launch runs the CTA check, whose listener leads on to the account check and
     * routing, while recreation with a saved bundle does nothing here.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        Logger.info("MainActivity onCreate");
        boolean isCardHolder = isCardHolderUri(getIntent().getData());
        boolean showFullScreen = isCardHolder && ViewUtils.isFullScreenMode(this);
        if (showFullScreen) {
            setTheme(R.style.DalmeDor_Theme_DayNight);
        } else {
            setTheme(R.style.DalmeDor_Theme_Translucent_NoTitleBar);
        }
        super.onCreate(bundle);
        if (LaunchGuard.interceptLaunch(this)) {
            return;
        }
        ctaHelper = new CTAHelper(this, ctaListener, getIntent().getExtras());
        if (showFullScreen) {
            if (ViewUtils.isSdkAbove34()) {
                routeIncomingIntent();
            } else {
                initContent(bundle);
            }
        } else if (isCardHolder) {
            routeIncomingIntent();
        } else if (bundle == null) {
            ViewUtils.noOp(this);
            ctaHelper.check();
            Logger.debug("RomVersion:" + VersionUtils.getRomVersion() + ", HyperOSVersion:" + VersionUtils.getHyperOsVersion());
            Logger.debug("AppVersion:" + VersionUtils.getAppVersion(this));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (fragment != null) {
            return fragment.onCreateOptionsMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The new intent replaces the old one so routing reads its data and extras; this path goes
     * straight to the account check without a new CTA check.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        checkAccountAndContinue();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (fragment != null) {
            return fragment.onOptionsItemSelected(menuItem);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown while no fragment is set.
        if (fragment == null) {
            return false;
        }
        fragment.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Saves the fragment name, possibly null, so restoreFragment can find the fragment after
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fragment_name", fragmentName);
    }

    /**
     * Every for-result launch in this activity passes through here; an intent carrying a true
     * "flag_is_not_valid" extra is only logged and not started.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        if (intent.getBooleanExtra("flag_is_not_valid", false)) {
            Logger.debug("MainActivity startActivity is failed! requestCode:" + requestCode);
        } else {
            super.startActivityForResult(intent, requestCode, options);
        }
    }

    /**
     * Holds the activity weakly, so a pending account request does not keep it in memory; if the
     * activity is gone, the outcome is dropped.
     */
    private static class AccountCallback extends AddAccountCallback {
        private final WeakReference<MainActivity> activityRef;

        AccountCallback(MainActivity activity) {
            super(activity);
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onFailed(int code, String msg) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                MainActivity.reportErrorFrom(activity, code, msg);
            }
        }

        @Override
        public void onSuccess(Account account) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                MainActivity.reportSuccessFrom(activity);
            }
        }
    }
}
