/*
 * Base for bank card models. On init it creates the DalmeDorServiceManager and Handler that
 * subclasses use, and it can bind the UPTsmAddon service. After initUpTsmAddon binds, the
 * connection listener records analytics and calls onUPTsmConnected. That method starts the addon's
 * init with a callback. The callback fills a fresh mModelBundle with code 1 or -1, calls the
 * subclass hook onUpTsmInitSucceed or onUpTsmInitFaileed, and records the elapsed time. onRelease
 * releases the service manager, drops queued Handler work and detaches the listener.
 */
package com.miui.tsmclient.model.bankcard;

import mvp.BaseModel;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.dalmedor.analytics.AnalyticManager;
import com.miui.dalmedor.analytics.TSMDataStatInterface;
import com.miui.dalmedor.entity.BankCardInfo;
import mvp.BaseModel;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.PrefUtils;
import com.unionpay.tsmservice.mi.ITsmCallback;
import com.unionpay.tsmservice.mi.UPTsmAddon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract  class BaseBindBankCardModel extends BaseModel{


    /**
     * Keys for the result code and message in model bundles. In this class, init success stores 1
     * and init failure stores -1.
     */
    public static final String KEY_MODEL_RESULT_CODE = "model_result_code";
    public static final String KEY_MODEL_RESULT_MESSAGE = "model_result_message";
    protected DalmeDorServiceManager mDalmeDorServiceManager;
    /**
     * Created in onInit with the no-argument constructor, so it is bound to the Looper of the
     * thread that calls init.
     */
    protected Handler mHandler;
    /**
     * Shared with subclasses and replaced on each onUPTsmConnected call, so a hook should read the
     * bundle it is given.
     */
    protected Bundle mModelBundle;
    protected BankCardInfo mCardInfo;

    protected UPTsmAddon mUpTsmAddon;

    @Override
    protected void onInit() {
        super.onInit();
        mDalmeDorServiceManager = new DalmeDorServiceManager(getContext());
        mHandler = new Handler();
    }

    public void setCardInfo(BankCardInfo cardInfo) {
        mCardInfo = cardInfo;
    }

    /**
     * Must run after init, because it needs getContext(). The listener is added before bind() so
     * it is in place for the connect callback.
     */
    public void initUpTsmAddon() {
        mUpTsmAddon = UPTsmAddon.getInstance(getContext());
        mUpTsmAddon.addConnectionListener(mUpTsmConnectionListener);
        mUpTsmAddon.bind();
    }
          
    /**
     * A field initializer, so the listener exists before onInit runs.
     */
    UPTsmAddon.UPTsmConnectionListener mUpTsmConnectionListener = new UPTsmAddon.UPTsmConnectionListener() {
        @Override
        public void onTsmConnected() {
            LogUtils.i("uptsm addon bind onTsmConnected");
            AnalyticManager.getInstance().recordEvent("bank", String.format("operation_%s_success", "bindUPT"));
            TSMDataStatInterface.getInstance().recordStringEvent(6, "1");
            // A RemoteException from starting init is only logged and counted as a failure event.
            // Neither subclass hook is called on this path.
            try {
                onUPTsmConnected();
            } catch (RemoteException e) {
                LogUtils.d("uptsm init error, RemoteException");
                AnalyticManager.getInstance().recordEvent("bank", String.format("operation_%s_failed", "bindUPT"));
                TSMDataStatInterface.getInstance().recordStringEvent(9, "-1");
            }
        }

        @Override
        public void onTsmDisconnected() {
            LogUtils.i("uptsm addon bind onTsmDisconnected");
            TSMDataStatInterface.getInstance().recordStringEvent(6, "-1");
        }
    };

    /**
     * Called when the UP TSM service init succeeded.
     */
    protected void onUpTsmInitSucceed(Bundle modelBundle) {
        
    }

    protected void onUpTsmInitFaileed(Bundle modelBundle) {
        
    }
    
    protected void onUPTsmConnected() throws RemoteException {
        // Start time for the elapsed-time figures that both callbacks report.
        final long curTime = System.currentTimeMillis();
        // Analytics parameters filled in by whichever callback fires.
        final Map<String, String> params = new HashMap<String, String>();
        mModelBundle = new Bundle();

        mUpTsmAddon.init(null, new ITsmCallback() {
            @Override
            public void onResult(Bundle args) throws RemoteException {
                LogUtils.i("uptsm init success");
                mModelBundle.putInt(KEY_MODEL_RESULT_CODE, 1);
                onUpTsmInitSucceed(mModelBundle);
                // The persisted "key_up_inited" flag is set only on success.
                PrefUtils.putBoolean(getContext(), "key_up_inited", true);
                // Elapsed milliseconds as text: a start of 1000 and a current time of 1350 gives
                // "350".
                params.put("time", String.valueOf(System.currentTimeMillis() - curTime));
                AnalyticManager.getInstance().recordEvent("bank", String.format("operation_%s_success", "initUpEnv"), params);
                List<String> msgs = new ArrayList<String>();
                msgs.add("1");
                msgs.add(String.valueOf(System.currentTimeMillis() - curTime));
                TSMDataStatInterface.getInstance().recordListEvent(9, msgs);
            }

            @Override
            public void onError(String errCode, String msg) throws RemoteException {
                mModelBundle.putInt(KEY_MODEL_RESULT_CODE, -1);
                mModelBundle.putString(KEY_MODEL_RESULT_MESSAGE, msg);
                onUpTsmInitFaileed(mModelBundle);
                LogUtils.i("uptsm init error , code " + errCode + ", msg : " + msg);
                params.put("time", String.valueOf(System.currentTimeMillis() - curTime));
                // The error code is prefixed, so errCode "5" becomes "INIT_UP_CODE_5". The list
                // event below reuses this value.
                params.put("fail_reason", "INIT_UP_CODE_" + errCode);
                AnalyticManager.getInstance().recordEvent("bank", String.format("operation_%s_failed", "initUpEnv"), params);
                List<String> msgs = new ArrayList<String>();
                msgs.add("-1");
                msgs.add(String.valueOf(System.currentTimeMillis() - curTime));
                msgs.add("INIT_UP_CODE_" + errCode);
                TSMDataStatInterface.getInstance().recordListEvent(9, msgs);
                AnalyticManager.getInstance().bugReport(getContext(), "UPService", curTime);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        });                

    }

    @Override
    protected void onRelease() {
        // super.onRelease runs first, then this class's own resources are released.
        super.onRelease();
        mDalmeDorServiceManager.release();
        // A null token removes every pending callback and message on this handler, so posted work
        // does not run after release.
        mHandler.removeCallbacksAndMessages(null);
        // mUpTsmAddon is null unless initUpTsmAddon was called, so the check guards against that
        // case.
        if (mUpTsmAddon != null && mUpTsmAddon.isConnected()) {
            mUpTsmAddon.removeConnectionListener(mUpTsmConnectionListener);
        }
    }
}
