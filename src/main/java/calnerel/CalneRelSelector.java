/*
 * Drives the sign-up flow for one fragment. calneRel picks a tool by pay type and launches the
 * external app. When the fragment receives the activity result, requestSign checks the result
 * code, pulls responseData out of the extras and queries the sign state; on a signed reply it asks
 * DeductViewModel to save the deduct info. That save's outcome arrives through the LiveData
 * observer registered in the constructor and reaches the listener as a success. calneRelTool is
 * set by calneRel and read by requestSign and release, so calneRel must run first.
 */
package calnerel;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CalneRelResponse;
import com.miui.dalmedor.pay.PayType;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.viewmodel.DeductViewModel;

import response.BaseResponse;

import java.lang.ref.WeakReference;

public class CalneRelSelector {
    private ResultListener listener;
    /**
     * Replaced on each calneRel call; the previous tool is not released.
     */
    private CalneRelTool calneRelTool;
    /**
     * Held weakly so the selector does not keep a destroyed fragment alive; every use checks it
     * for null.
     */
    private final WeakReference<ProgressFragment> fragmentRef;
    private final DeductViewModel viewModel;

    public CalneRelSelector(ProgressFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
        viewModel = new ViewModelProvider(fragment).get(DeductViewModel.class);
        // Bound to the fragment's lifecycle. Every emitted response is reported with isSuccess
        // true, whatever it contains.
        viewModel.getSaveUserDeductLiveData().observe(fragment, (BaseResponse response) -> notifyResult(response));
    }

    private void notifyResult(BaseResponse response) {
        if (this.listener != null) {
            this.listener.onResult(response, true);
        }
    }

    public void calneRel(PayType payType, Bundle data) {
        // The factory returns null for any pay type other than its two cases, which ends the flow
        // here.
        calneRelTool = CalneRelToolFactory.create(payType);
        if (calneRelTool == null) {
            Logger.debug("CalneRelSelector", "calneRel mCalneRelTool is null");
            return;
        }
        ProgressFragment fragment = fragmentRef.get();
        if (fragment == null) {
            Logger.debug("CalneRelSelector", "calneRel fragment is null");
            return;
        }
        calneRelTool.launch(fragment, data);
    }

    /**
     * resultCode is the code the launched activity returned. cardInfo must be non-null, because
     * its card type is read below.
     */
    public void requestSign(CardInfo cardInfo, String appId, String merchantId, String appCardInfo, String orderNo,
            int resultCode, Bundle extra) {
        if (calneRelTool == null) {
            Logger.debug("CalneRelSelector", "calneRel mCalneRelTool is null");
            return;
        }
        // The tool decides which result codes count: one tool accepts only -1, the other accepts
        // all.
        if (!calneRelTool.isRequestCodeValid(resultCode)) {
            return;
        }
        ProgressFragment fragment = fragmentRef.get();
        if (fragment == null) {
            Logger.debug("CalneRelSelector", "calneRel fragment is null");
            return;
        }
        // Progress is shown here but is not hidden anywhere in this class.
        fragment.showProgress();
        String responseData = null;
        if (extra != null) {
            Bundle parseResult = parseCalneRelResult(extra);
            if (parseResult != null) {
                responseData = parseResult.getString("responseData");
                Logger.info("responseData=" + responseData);
            }
        }
        String finalResponseData = responseData;
        // Depending on the tool, the callback may run synchronously or later on the main thread.
        calneRelTool.querySign(fragment.getContext(), cardInfo.mCardType, orderNo, new CalneRelCallback() {
            @Override
            public void onSignResult(CalneRelResponse response) {
                // Only a successful and signed response leads to deduction; its outcome then
                // arrives through the LiveData observer. Anything else is a failure, told silently.
                if (response.isSuccess() && response.isSigned()) {
                    viewModel.saveUserDeductInfo(cardInfo, appId, merchantId, appCardInfo, finalResponseData);
                } else {
                    listener.onResult(new BaseResponse(-1, null), false);
                }
            }
        });
    }

    private Bundle parseCalneRelResult(Bundle resultBundle) {
        if (calneRelTool == null) {
            Logger.debug("CalneRelSelector", "parseCalneRelResult mCalneRelTool is null");
            return null;
        }
        ProgressFragment fragment = fragmentRef.get();
        if (fragment == null) {
            Logger.debug("CalneRelSelector", "parseCalneRelResult fragment is null");
            return null;
        }
        // A tool that keeps the default parseResult returns null here, which leaves responseData
        // null for the save.
        return calneRelTool.parseResult(fragment.getContext(), resultBundle);
    }

    public void clearListener() {
        listener = null;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void release() {
        // Clearing the listener first means a save result that arrives after release is no longer
        // forwarded.
        clearListener();
        if (calneRelTool != null) {
            calneRelTool.release();
        }
    }

    public interface ResultListener {
        void onResult(BaseResponse response, boolean isSuccess);
    }
}
