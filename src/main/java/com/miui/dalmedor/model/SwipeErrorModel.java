/*
 * Backs the swipe-card error screen: it loads the visible cards, reports NFC and secure element
 * readiness, and collects swipe error reports for upload. init restores pending reports from
 * preferences. addErrorInfo fills a report with location, CPLC and ROM details on an io thread and
 * queues it on the main thread, and release stores the queue and uploads it. Pending reports stay
 * in the preference key until the server answers code 0. Page results go out through sendResult:
 * code 1 for the card list, Integer.MAX_VALUE for an empty card store that passes the sanity
 * check.
 */
package com.miui.dalmedor.model;

import com.miui.tsmclient.model.ServiceResult;
import android.accounts.Account;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.SwipeCardErrorInfo;
import com.miui.dalmedor.entity.SwipingCardList;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.LocationHelper;
import com.miui.dalmedor.util.PreferenceUtils;

import app.nfc2.NfcOperatorFactory;

import callback.LoggingObserver;

import card.api.ApiException;
import card.api.CardService;

import account.AccountManagerHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SwipeErrorModel extends ModelBase {
    private ArrayList<SwipeCardErrorInfo> errorInfoList;
    private CardService uploadService;
    private Gson gson;

    private void showSwipingCards(SwipingCardList cardInfoList) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("switch_page_data", cardInfoList);
        sendResult(1, bundle);
    }

    private void removeInvisibleCards(List<CardInfo> cards) {
        // Removes entries in place, so the caller's list is changed.
        cards.removeIf(SwipeErrorModel::isInvisible);
    }

    private static boolean isInvisible(CardInfo i) {
        return !i.isVisibleInSwipingCardActivity();
    }

    // Persists pending error infos first so they survive a failed upload
    private void uploadErrorInfo() {
        // With nothing queued, no write happens and any stored pending JSON stays untouched.
        if (!errorInfoList.isEmpty()) {

            final Type type = new TypeToken<ArrayList<SwipeCardErrorInfo>>() {
            }.getType();
            String json = gson.toJson(errorInfoList, type);
            // Stored before the upload so the reports survive a failed upload or a process exit
            // during it. The list is then emptied because the stored JSON now holds its contents.
            PreferenceUtils.putString(getContext(), "key_upload_swipe_card_error_info", json);
            errorInfoList.clear();
            final String finalJson = json;
            Observable.fromCallable(new Callable<ServiceResult>() {
                @Override
                public ServiceResult call() throws Exception {
                    ServiceResult result = SwipeErrorModel.this.uploadService.uploadSwipeErrorInfo(getContext(), finalJson);
                    if (result.code == 0) {
                        // Only a zero code clears the key; any other code leaves it for init to
                        // reload next time.
                        PreferenceUtils.putString(getContext(), "key_upload_swipe_card_error_info", "");
                    }
                    return result;
                }
            }).subscribeOn(Schedulers.io()).subscribe(new LoggingObserver("uploadErrorInfo onError called!"));
        }
    }

    @Override
    protected void init() {
        super.init();
        uploadService = new CardService();
        gson = new Gson();
        String json = PreferenceUtils.getString(getContext(), "key_upload_swipe_card_error_info", "");
        // Gson returns null for the empty default string, which the null check below turns into an
        // empty list.
        errorInfoList = gson.fromJson(json, new TypeToken<ArrayList<SwipeCardErrorInfo>>() {
        }.getType());
        if (errorInfoList == null) {
            errorInfoList = new ArrayList<>();
        }
    }

    public void addErrorInfo(SwipeCardErrorInfo info) {
        // The location is read on the calling thread. The callable formats it with five decimals
        // in the US locale, e.g. longitude 116.4 and latitude 39.9 give "116.40000,39.90000".
        Location location = LocationHelper.getInstance(getContext()).getLocation();
        final SwipeCardErrorInfo errorInfo = info;
        Observable.fromCallable(new Callable<SwipeCardErrorInfo>() {
            @Override
            public SwipeCardErrorInfo call() throws Exception {
                errorInfo.setLocation(String.format(Locale.US, "%.5f", new Object[]{Double.valueOf(location.getLongitude())})
                        + ","
                        + String.format(Locale.US, "%.5f", new Object[]{Double.valueOf(location.getLatitude())}));
                // A CardInfo is built only to reach its terminal for the CPLC.
                errorInfo.setCplc(new CardInfo("DUMMY").getTerminal().getCPLC());
                errorInfo.setDeviceModel(IntentUtils.getDeviceModel(null));
                errorInfo.setMiuiRomType(IntentUtils.getMiuiRomType(null));
                errorInfo.setMiuiSystemVersion(IntentUtils.getMiuiSystemVersion());
                errorInfo.setHyperOSVersion(IntentUtils.getHyperOSVersion());
                errorInfo.setRomType(IntentUtils.getRomType());
                return errorInfo;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<SwipeCardErrorInfo>("addErrorInfo onError called!") {
            @Override
            public void onNext(SwipeCardErrorInfo result) {
                if (SwipeErrorModel.this.errorInfoList != null) {
                    // info and errorInfo are the same object, so the queued report already carries
                    // the fields filled on the io thread.
                    SwipeErrorModel.this.errorInfoList.add(info);
                }
            }
        });
    }

    public boolean hasAccount() {
        Account account = new AccountManagerHelper().getAccount(getContext());
        // True only when an account exists and has a non-null name.
        return (account == null || account.name == null) ? false : true;
    }

    @Override
    public void release() {
        uploadErrorInfo();
    }

    public ServiceResult checkNfcStatus() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
        boolean isEnabled = adapter != null && adapter.isEnabled();
        // Routing is queried even with NFC off, but disabled NFC takes precedence: off and
        // unrouted gives 31, on and unrouted gives 33.
        boolean isReady = NfcOperatorFactory.getOperation().isSeRouted();
        if (!isEnabled) {
            return new ServiceResult(31);
        }
        if (!isReady) {
            return new ServiceResult(33);
        }
        return new ServiceResult(0);
    }

    public void loadCards(CardInfoManager.CacheLauncher launcher) {
        List<CardInfo> cards = CardInfoManager.getInstance(getContext()).getAll(launcher);
        Bundle result = new Bundle();
        boolean isEmpty = CollectionUtils.isListEmpty(cards);
        // An empty list sends Integer.MAX_VALUE only when the sanity check passes; otherwise
        // nothing is sent.
        if (isEmpty) {
            boolean isSanity = CardInfoManager.getInstance(getContext()).isSanity(null);
            if (isSanity) {
                sendResult(Integer.MAX_VALUE, result);
                return;
            }
            return;
        }
        // Filtering comes after the emptiness check, so a list whose cards are all hidden is still
        // sent, empty, with code 1.
        removeInvisibleCards(cards);
        SwipingCardList swipingCardList = new SwipingCardList(getContext(), cards);
        showSwipingCards(swipingCardList);
    }

    public JSONObject getUpdateArt(CardInfo cardInfo) throws ApiException {
        // Sends the card's update-art content to the service; an ApiException goes to the caller.
        return uploadService.queryUpdateArt(getContext(), cardInfo.getUpdateArtContent());
    }
}
