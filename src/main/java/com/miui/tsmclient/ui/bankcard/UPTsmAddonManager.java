/*
 * Wraps the UnionPay TSM addon SDK. It binds its service and initializes it, then runs three
 * operations on top: showing the secure CVM keyboard, telling the SDK the card list changed, and
 * fetching transaction details. Each public operation checks mIsUpTsmAddonInit and, if that is
 * false, goes through initUpEnv with a callback that runs the operation once init succeeds.
 * initUpEnv calls init directly when the service is bound or connected; otherwise it registers a
 * connection listener and binds, and the first connect re-enters initUpEnv, which then reaches
 * init. Failures from init or from the SDK calls reach the caller's onInitError or onError, and
 * releaseTsmAddon closes the keyboard and the binding.
 */
package com.miui.tsmclient.ui.bankcard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.tsmclient.R;
import com.miui.dalmedor.analytics.AnalyticManager;
import com.miui.dalmedor.analytics.TSMDataStatInterface;
import com.miui.tsmclient.entity.BankCardTradingRecord;
import com.miui.dalmedor.util.LogUtils;
import com.unionpay.tsmservice.mi.ITsmCallback;
import com.unionpay.tsmservice.mi.UPTsmAddon;
import com.unionpay.tsmservice.mi.data.TransactionDetail;
import com.unionpay.tsmservice.mi.request.GetTransactionDetailsRequestParams;
import com.unionpay.tsmservice.mi.result.TransactionDetailsResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UPTsmAddonManager {

    /**
     * Used for string resources, the stored transaction tag and bug reports.
     */
    private Context mContext;
    /**
     * Set to null by releaseTsmAddon. The methods that call the SDK use it without a null check,
     * so they must not run after release.
     */
    private UPTsmAddon mUpTsmAddon;
    public static final String BUNDLE_KEY_TRACTION_DETAIL = "transactionDetail";
    /**
     * Key under which the SDK's result bundle holds the TransactionDetailsResult.
     */
    private final String BUNDLE_KEY_RESULT = "result";

    public UPTsmAddonManager(Context context) {
        mContext = context;
        mUpTsmAddon = UPTsmAddon.getInstance(context);
    }


    /**
     * 最外层接口
     * 初始化UPTsmaddon SDK
     */
    public interface UPTsmAddonInitCallback {
        /**
         * 初始化成功
         */
        void onInitSuccess();

        /**
         * 初始化失败
         *
         * @param code    错误码
         * @param message 错误消息
         */
        void onInitError(String code, String message);
    }

    /**
     * UPTsmAddon绑定状态变化监听
     */
    private UPTsmAddon.UPTsmConnectionListener mUpAddonConnectListener;

    /**
     * UPTsmAddon是否绑定
     */
    private boolean mIsUpTsmAddonBound;

    /**
     * UPTsmAddon是否初始化完成
     */
    private boolean mIsUpTsmAddonInit;

    /**
     * 绑定成功后是否已执行过初始化流程，避免重复执行init
     */
    private boolean mIsUpTsmCallbackAgain;


    /**
     * 外部使用接口
     * 用来判断UPTsmAddon是否已初始化
     */
    public boolean isTsmAddonInit() {
        return mIsUpTsmAddonInit;
    }

    /**
     * 外部传入回调接口
     * 初始化SDK环境，才能显示CVM控件
     *
     * @param callback 初始化回调
     */
    public void initUpEnv(final UPTsmAddonInitCallback callback) {
        // Either a connect event already seen by the listener or a live connection reported by the
        // SDK is enough to go straight to init. Otherwise binding runs first, and init follows
        // from onTsmConnected.
        if (mIsUpTsmAddonBound || mUpTsmAddon.isConnected()) {
            init(callback);
        } else {
            bindUpTsmAddon(callback);
        }
    }

    /**
     * 清理已输入的Keyboard内容
     */
    public void clearKeyboard() {
        // Does nothing until showKeyboard has created the keyboard manager.
        if (mUPKeyboardManager != null) {
            mUPKeyboardManager.clearPwd();
        }
    }


    private UpSafeKeyboardManger mUPKeyboardManager;

    /**
     * 回调接口，银联云闪付回调数据
     */
    public interface IUpTsmAddonCallback {
        /**
         * 回调成功
         *
         * @param bundle 执行成功的结果
         */
        void onResult(Bundle bundle);

        /**
         * 回调错误
         *
         * @param code    错误码
         * @param message 错误消息
         */
        void onError(String code, String message);
    }

    /**
     * UpSDK：显示CVM键盘，未初始化时先初始化
     *
     * @param activity         activity
     * @param upKeyboardLister keyboard listener
     * @param type             keyboard type
     */
    public void showUPKeyboard(Activity activity, UpSafeKeyboardManger.SimpleUpKeyboardListener upKeyboardLister, int type) {
        if (mIsUpTsmAddonInit) {
            showKeyboard(activity, upKeyboardLister, type);
        } else {
            // Wraps the keyboard request in a callback, so the keyboard is shown only after init
            // succeeds.
            initUpEnv(new UPTsmAddonCallbackImpl(activity, upKeyboardLister, type));
        }
    }

    /**
     * 初始化成功后显示键盘
     */
    private class UPTsmAddonCallbackImpl implements UPTsmAddonInitCallback {
        /**
         * Weak references keep a pending init from holding the activity or the listener. If either
         * is collected before init finishes, nothing is shown on success and no error is reported.
         */
        private WeakReference<Activity> mActivityWeakRef;
        private WeakReference<UpSafeKeyboardManger.SimpleUpKeyboardListener> mKeyboardListenerWeakRef;
        private int mKeyboardType;

        public UPTsmAddonCallbackImpl(Activity activity, UpSafeKeyboardManger.SimpleUpKeyboardListener upKeyboardListener, int keyboardType) {
            mActivityWeakRef = new WeakReference<>(activity);
            mKeyboardListenerWeakRef = new WeakReference<>(upKeyboardListener);
            mKeyboardType = keyboardType;
        }

        @Override
        public void onInitSuccess() {
            Activity activity = mActivityWeakRef.get();
            if (activity != null) {
                // The listener is passed as it stands, so it may be null here if it was collected
                // while the activity survived.
                showKeyboard(activity, mKeyboardListenerWeakRef.get(), mKeyboardType);
            }
        }

        @Override
        public void onInitError(String errorCode, String errorMsg) {
            final Activity activity = mActivityWeakRef.get();
            final UpSafeKeyboardManger.SimpleUpKeyboardListener listener = mKeyboardListenerWeakRef.get();
            // An error is reported only when both the activity and the listener are still
            // reachable.
            if (activity != null && listener != null) {
                listener.onShownError(errorCode, errorMsg);
            }
        }

    }

    /**
     * 显示CVM控件
     *
     * @param activity                  activity
     * @param simpleUpKeyboardListener keyboard listener
     * @param type                      keyboard type
     */
    private void showKeyboard(Activity activity, UpSafeKeyboardManger.SimpleUpKeyboardListener simpleUpKeyboardListener, int type) {
        if (activity == null) {
            return;
        }
        // The keyboard manager is created only once. Later calls reuse it, so the activity, type
        // and listener from the first call stay in effect, and only showUpSafetyKeyboard runs
        // again.
        if (this.mUPKeyboardManager == null) {
            this.mUPKeyboardManager = new UpSafeKeyboardManger(activity, type);
            this.mUPKeyboardManager.setUpKeyboardListener(simpleUpKeyboardListener);
        }
        this.mUPKeyboardManager.showUpSafetyKeyboard();
    }

    /**
     * 绑定UP Service之后调用UPTsmAddon.init。
     */
    private void bindUpTsmAddon(final UPTsmAddonInitCallback callback) {
        // The connection listener is created and registered only once per manager, so repeated
        // binds do not add duplicate listeners.
        if (mUpAddonConnectListener == null) {
            mUpAddonConnectListener = new UPTsmAddon.UPTsmConnectionListener() {
                @Override
                public void onTsmConnected() {
                    LogUtils.d("UPTsmAddon onTsmConnected");
                    mIsUpTsmAddonBound = true;
                    AnalyticManager.getInstance().recordEvent("bank", String.format("operation_%s_success", "bindUPT"));
                    TSMDataStatInterface.getInstance().recordStringEvent(6, "1");
                    // The flag lets only the first connect after a bind run initUpEnv again, and a
                    // disconnect clears it for the next connect. mIsUpTsmAddonBound is already
                    // true at this point, so that call goes to init rather than binding again.
                    if (!mIsUpTsmCallbackAgain) {
                        mIsUpTsmCallbackAgain = true;
                        initUpEnv(callback);
                    }
                }

                @Override
                public void onTsmDisconnected() {
                    LogUtils.v("UPTsmAddon onTsmDisconnected");
                    mIsUpTsmAddonBound = false;
                    mIsUpTsmCallbackAgain = false;
                    AnalyticManager.getInstance().recordEvent("bank", String.format("operation_%s_success", "unBindUPT"));
                }
            };
            mUpTsmAddon.addConnectionListener(mUpAddonConnectListener);
        }
        mUpTsmAddon.bind();
    }


    /**
     * UpSDK 初始化
     *
     * @param callback callback
     */
    private void init(final UPTsmAddonInitCallback callback) {
        // Once initialized, the callback succeeds at once and the SDK init is not called again.
        if (mIsUpTsmAddonInit) {
            if (callback != null) {
                callback.onInitSuccess();
            }
            return;
        }
        // The start time is used to measure init duration in milliseconds for the analytics params
        // and the bug report.
        final long startTime = System.currentTimeMillis();
        final Map<String, String> params = new HashMap<>();
        try {
            mUpTsmAddon.init(null, new ITsmCallback() {
                        @Override
                        public void onResult(Bundle values) {
                            LogUtils.d("UPTsmAddon init success");
                            // An init answered 350 ms after startTime gives a "time" of "350" and
                            // the stat list ["1", "350"].
                            params.put("time", String.valueOf(System.currentTimeMillis() - startTime));
                            AnalyticManager.getInstance().recordEvent("bank", String.format("operation_%s_success", "initUpEnv"), params);
                            List<String> list = new ArrayList<>();
                            list.add("1");
                            list.add(params.get("time"));
                            TSMDataStatInterface.getInstance().recordListEvent(9, list);

                            mIsUpTsmAddonInit = true;
                            if (callback != null) {
                                callback.onInitSuccess();
                            }
                        }

                        @Override
                        public void onError(String upErrorCode, String upErrorMessage) {
                            LogUtils.w("UPTsmAddon init error, code = " + upErrorCode + ", msg = " + upErrorMessage);
                            params.put("time", String.valueOf(System.currentTimeMillis() - startTime));
                            // The SDK error code is prefixed to form the failure reason, so code
                            // "10" becomes "INIT_UP_CODE_10". The stat list then holds "-1", the
                            // time and this reason.
                            params.put("fail_reason", "INIT_UP_CODE_" + upErrorCode);
                            AnalyticManager.getInstance().recordEvent("bank", String.format("operation_%s_failed", "initUpEnv"), params);
                            List<String> list = new ArrayList<>();
                            list.add("-1");
                            list.add(params.get("time"));
                            list.add(params.get("fail_reason"));
                            TSMDataStatInterface.getInstance().recordListEvent(9, list);
                            AnalyticManager.getInstance().bugReport(mContext, "UPService", startTime);

                            // The flag stays false, so a later public call tries init again.
                            mIsUpTsmAddonInit = false;
                            if (callback != null) {
                                callback.onInitError(upErrorCode, upErrorMessage);
                            }
                        }

                        @Override
                        public IBinder asBinder() {
                            return null;
                        }
                    }
            );
        } catch (RemoteException e) {
            LogUtils.e("UPTsmAddon init error", e);
            AnalyticManager.getInstance().bugReport(mContext, "UPService", startTime);
            if (callback != null) {
                // A RemoteException thrown by the init call itself is reported with code "-1" and
                // the service-unavailable text. No stat list event is recorded on this path.
                callback.onInitError(String.valueOf(-1),
                        mContext.getString(R.string.alert_title_up_service_unavailable));
            }
        }
    }

    /**
     * 通知云闪付卡列表变化，未初始化时先初始化
     */
    public void notifyUpTsmCardsUpdate(final IUpTsmAddonCallback callback) {
        // Same pattern as the other operations: run directly when initialized, otherwise
        // initialize first and forward an init error to onError.
        if (mIsUpTsmAddonInit) {
            onCardListChanged(callback);
        } else {
            initUpEnv(new UPTsmAddonInitCallback() {

                @Override
                public void onInitSuccess() {
                    onCardListChanged(callback);
                }

                @Override
                public void onInitError(String upErrorCode, String upErrorMessage) {
                    if (callback != null) {
                        callback.onError(upErrorCode, upErrorMessage);
                    }
                }
            });
        }
    }

    /**
     * 通知云闪付，小米钱包卡片被修改
     *
     * @param callback IUpTsmAddonCallback callback
     */
    private void onCardListChanged(final IUpTsmAddonCallback callback) {
        try {
            // The SDK's result bundle and errors are passed straight to the caller. A
            // RemoteException from the call itself is caught here, so the caller then gets neither
            // a result nor an error.
            mUpTsmAddon.cardListStatusChanged(null, new ITsmCallback() {
                @Override
                public void onResult(Bundle bundle) throws RemoteException {
                    if (callback != null) {
                        callback.onResult(bundle);
                    }
                }

                @Override
                public void onError(String errorCode, String errorMessage) throws RemoteException {
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }

                @Override
                public IBinder asBinder() {
                    return null;
                }
            });
        } catch (RemoteException e) {
            //ignored
        }
    }


    /**
     * 保存交易明细记录
     *
     * @param tokenId  tokenId
     * @param callback 交易明细获取回调
     */
    public void saveTradingRecords(final String tokenId, final IUpTsmAddonCallback callback) {
        if (mIsUpTsmAddonInit) {
            LogUtils.d("UpTsmAddonInit has been completed ");
            final IUpTsmAddonCallback addonCallBack = callback;
            UPTsmAddonInitCallback upTsmAddonInitCallback = createUPTsmAddonInitCallback(tokenId, addonCallBack);

            // Runs the same callback's success path directly, so both branches fetch details
            // through one piece of code.
            upTsmAddonInitCallback.onInitSuccess();
        } else {
            // 未初始化UPSDK，先初始化再执行相关回调
            initUpEnv(createUPTsmAddonInitCallback(tokenId, callback));
        }
    }

    /**
     * 创建初始化回调，初始化成功后获取交易明细
     */
    private UPTsmAddonInitCallback createUPTsmAddonInitCallback(final String tokenId, final IUpTsmAddonCallback callback) {
        return new UPTsmAddonInitCallback() {
            @Override
            public void onInitSuccess() {
                final Bundle bundle = new Bundle();
                final GetTransactionDetailsRequestParams params = new GetTransactionDetailsRequestParams();
                bundle.putString("tokenId", tokenId);
                // 上次已保存的交易明细tag
                bundle.putString("tag", BankCardTradingRecord.getLastUpdatedTag(mContext));
                params.setParams(bundle);
                try {
                    mUpTsmAddon.getTransactionDetails(params, new ITsmCallback.Stub() {
                        @Override
                        public void onResult(Bundle values) throws RemoteException {
                            TransactionDetailsResult result = values.getParcelable(BUNDLE_KEY_RESULT);
                            TransactionDetail[] transactionDetails;
                            // A missing result is treated as an empty detail array.
                            if (result == null) {
                                transactionDetails = new TransactionDetail[0];
                            } else {
                                transactionDetails = result.getTransactionDetails();
                            }
                            // The tag is stored and the callback runs only when at least one
                            // detail arrives; with zero details, neither happens.
                            if (transactionDetails.length >= 1) {
                                String lastUpdatedTag;
                                if (result == null) {
                                    lastUpdatedTag = "";
                                } else {
                                    lastUpdatedTag = result.getLastUpdatedTag();
                                }
                                // The new tag is saved even when callback is null, so the next
                                // fetch sends it.
                                BankCardTradingRecord.updateLastUpdatedTag(mContext, lastUpdatedTag);
                                if (callback != null) {
                                    List<BankCardTradingRecord> records = parseAndSortDetails(transactionDetails);
                                    Bundle resultBundle = new Bundle();
                                    // The sorted records reach the caller as one JSON string under
                                    // BUNDLE_KEY_TRACTION_DETAIL.
                                    resultBundle.putString(BUNDLE_KEY_TRACTION_DETAIL, BankCardTradingRecord.toJson(records));
                                    callback.onResult(resultBundle);
                                }
                            }
                        }

                        @Override
                        public void onError(String errorCode, String errorMessage) throws RemoteException {
                            if (callback != null) {
                                callback.onError(errorCode, errorMessage);
                            }
                        }
                    });

                } catch (RemoteException e) {
                    // A RemoteException from the fetch call is reported with code "-1" and the
                    // service-unavailable text, matching init.
                    LogUtils.e(mContext.getString(R.string.alert_title_up_service_unavailable), e);
                    if (callback != null) {
                        callback.onError(String.valueOf(-1),
                                mContext.getString(R.string.alert_title_up_service_unavailable));
                    }
                }
            }

            @Override
            public void onInitError(String upErrorCode, String upErrorMessage) {
                if (callback != null) {
                    callback.onError(upErrorCode, upErrorMessage);
                }
            }
        };
    }

    /**
     * 根据交易时间排序list交易明细
     */
    private List<BankCardTradingRecord> parseAndSortDetails(TransactionDetail[] details) {
        List<BankCardTradingRecord> transactionList = new ArrayList<>();
        for (TransactionDetail detail : details) {
            BankCardTradingRecord record = BankCardTradingRecord.fromUPDetail(detail);
            // Records that fail conversion or have no date are dropped, so the comparator never
            // sees a null date.
            if (record != null && record.getTransactionNormalDate() != null) {
                transactionList.add(record);
            }
        }

        // 按交易时间倒序排列
        Collections.sort(transactionList, new Comparator<BankCardTradingRecord>() {
            @Override
            public int compare(final BankCardTradingRecord object1, final BankCardTradingRecord object2) {
                final Date time1 = object1.getTransactionNormalDate();
                final Date time2 = object2.getTransactionNormalDate();
                // Comparing in reverse order puts the newest first: records at times 10 and 20
                // come out as 20, then 10.
                return time2.compareTo(time1); // 靠后的时间排在前面
            }
        });

        return transactionList;
    }

    /**
     * 释放UP SDK
     */
    public void releaseTsmAddon() {
        // The keyboard is released first, then the listener is removed and the service unbound.
        // Nulling mUpTsmAddon makes a second release skip the SDK part.
        if (mUPKeyboardManager != null) {
            mUPKeyboardManager.release();
        }
        if (mUpTsmAddon != null) {
            mUpTsmAddon.removeConnectionListener(mUpAddonConnectListener);
            mUpTsmAddon.unbind();
            mUpTsmAddon = null;
        }
    }
}
