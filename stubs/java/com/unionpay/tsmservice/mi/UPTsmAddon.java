// Stand-in for the UnionPay TSM service add-on (com.unionpay.tsmservice.mi): connects at once, answers from the request, never pays.
package com.unionpay.tsmservice.mi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.unionpay.tsmservice.mi.data.TransactionDetail;
import com.unionpay.tsmservice.mi.request.CheckUserPhoneNumberRequestParams;
import com.unionpay.tsmservice.mi.request.EncryptDataRequestParams;
import com.unionpay.tsmservice.mi.request.GetTransactionDetailsRequestParams;
import com.unionpay.tsmservice.mi.request.QueryPromotionRequestParams;
import com.unionpay.tsmservice.mi.request.QueryVendorPayStatusRequestParams;
import com.unionpay.tsmservice.mi.request.RealNameAuthenticationRequestParams;
import com.unionpay.tsmservice.mi.result.CheckPhoneNumberResult;
import com.unionpay.tsmservice.mi.result.EncryptDataResult;
import com.unionpay.tsmservice.mi.result.QueryPromotionResult;
import com.unionpay.tsmservice.mi.result.TransactionDetailsResult;
import com.unionpay.tsmservice.mi.result.VendorPayStatusResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The add-on stands for the bank's TSM service. Here there is no service behind it: bind()
 * connects at once, and each call returns 0 (accepted) and answers its callback on a worker
 * thread with a result built from the request. A call made while not connected returns
 * {@link #ERROR_NOT_CONNECTED} and answers nothing. Every result is put under the key "result".
 * Encryption has no key here: a text's "cipher" is the hex of its UTF-8 bytes. A token's transactions are
 * the payments recorded as made with it; no promotion is offered, the vendor's pay is
 * not open. Real-name authentication passes the account the request names, unless the phone is rooted.
 */
public class UPTsmAddon {
    private static final String TAG = "UPTsmAddon";
    public static final int ERROR_NOT_CONNECTED = -1;
    public static final String KEY_RESULT = "result";

    public interface UPTsmConnectionListener {
        void onTsmConnected();

        void onTsmDisconnected();
    }

    private static volatile UPTsmAddon sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private final List<UPTsmConnectionListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<Bundle> mTransactions = new CopyOnWriteArrayList<>();
    private volatile boolean mConnected;

    private UPTsmAddon() {
    }

    public static UPTsmAddon getInstance(Context context) {
        if (sInstance == null) {
            synchronized (UPTsmAddon.class) {
                if (sInstance == null) {
                    sInstance = new UPTsmAddon();
                }
            }
        }
        return sInstance;
    }

    public void addConnectionListener(UPTsmConnectionListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeConnectionListener(UPTsmConnectionListener listener) {
        mListeners.remove(listener);
    }

    public boolean bind() {
        if (!mConnected) {
            mConnected = true;
            mMainHandler.post(() -> {
                for (UPTsmConnectionListener listener : mListeners) {
                    listener.onTsmConnected();
                }
            });
        }
        return true;
    }

    public void unbind() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public int init(Bundle params, ITsmCallback callback) throws RemoteException {
        return answer(callback, new Bundle(), null);
    }

    public int cardListStatusChanged(Bundle params, ITsmCallback callback) throws RemoteException {
        return answer(callback, new Bundle(), null);
    }

    public int encryptData(EncryptDataRequestParams params, ITsmCallback callback) throws RemoteException {
        List<String> data = params == null ? null : params.getData();
        if (data == null || data.isEmpty()) {
            return answer(callback, null, "nothing to encrypt");
        }
        List<String> encrypted = new ArrayList<>();
        for (String text : data) {
            encrypted.add(toHex(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8)));
        }
        return answer(callback, result(new EncryptDataResult(encrypted)), null);
    }

    public int checkUserPhoneNumber(CheckUserPhoneNumberRequestParams params, ITsmCallback callback) throws RemoteException {
        String phone = params == null ? null : params.getPhoneNumber();
        if (phone == null || !phone.matches("1\\d{10}")) {
            return answer(callback, null, "invalid phone number");
        }
        // Nothing here knows the card holder's number, so the number is well-formed but unconfirmed.
        return answer(callback, result(new CheckPhoneNumberResult(1)), null);
    }

    /** Passes the account the request names on a phone that is not rooted; refuses anything else. */
    public int startRealName(RealNameAuthenticationRequestParams params, ITsmCallback callback, Context context) throws RemoteException {
        if (params == null || TextUtils.isEmpty(params.getUserId()) || !"0".equals(params.getRootFlag())) {
            return answer(callback, null, "real-name authentication refused");
        }
        Bundle passed = new Bundle();
        passed.putString("userId", params.getUserId());
        return answer(callback, passed, null);
    }

    /**
     * Keeps a payment made with the card's token (a merchant charging the payment code the card
     * gave), as the token's transaction list shows it. The stand-in itself never pays, so only a
     * caller standing for the merchant's bank makes one.
     */
    public void recordPayment(String tokenId, String merchantName, String amount, String orderNo) {
        Bundle detail = new Bundle();
        detail.putString("transId", "UP" + (mTransactions.size() + 1));
        detail.putString("transType", "01");
        detail.putString("tokenId", tokenId);
        detail.putString("currencyCode", "156");
        detail.putString("merchantName", merchantName);
        detail.putString("amount", amount);
        detail.putString("orderNo", orderNo);
        detail.putString("transDate", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", java.util.Locale.US)
                .format(new java.util.Date()));
        mTransactions.add(detail);
    }

    /** The payments made with the token, newest first; the tag given back is their count. */
    public int getTransactionDetails(GetTransactionDetailsRequestParams params, ITsmCallback callback) throws RemoteException {
        Bundle request = params == null ? null : params.getParams();
        if (request == null || TextUtils.isEmpty(request.getString("tokenId"))) {
            return answer(callback, null, "no token");
        }
        List<TransactionDetail> details = new ArrayList<>();
        for (Bundle detail : mTransactions) {
            if (request.getString("tokenId").equals(detail.getString("tokenId"))) {
                details.add(0, new TransactionDetail(detail, new com.unionpay.tsmservice.mi.data.MessageDetail[0]));
            }
        }
        return answer(callback, result(new TransactionDetailsResult(details.toArray(new TransactionDetail[0]),
                String.valueOf(details.size()))), null);
    }

    public int queryPromotion(QueryPromotionRequestParams params, ITsmCallback callback) throws RemoteException {
        QueryPromotionResult promotion = new QueryPromotionResult();
        promotion.setPromotions("[]");
        return answer(callback, result(promotion), null);
    }

    public int queryVendorPayStatus(QueryVendorPayStatusRequestParams params, ITsmCallback callback) throws RemoteException {
        Bundle status = new Bundle();
        status.putInt("vendorPayStatus", 1);
        return answer(callback, result(new VendorPayStatusResult(status)), null);
    }

    private int answer(final ITsmCallback callback, final Bundle result, final String error) {
        if (!mConnected) {
            return ERROR_NOT_CONNECTED;
        }
        if (callback != null) {
            mWorker.execute(() -> {
                try {
                    if (error == null) {
                        callback.onResult(result);
                    } else {
                        callback.onError(String.valueOf(-1), error);
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, "callback failed", e);
                }
            });
        }
        return 0;
    }

    private static Bundle result(android.os.Parcelable value) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_RESULT, value);
        return bundle;
    }

    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString().toUpperCase(java.util.Locale.US);
    }
}
