/*
 * Runs the sign flow for one payment app. launch opens the app through a URI deep link that
 * carries the request data, and starts it for a result. querySign sends the sign-result query
 * through RequestManager on an io thread, then hands the response to the callback on the main
 * thread. The query's Subscription is kept so release can cancel that delivery. Failures reach the
 * callback as a response with error code 12, never as an exception.
 */
package calnerel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CalneRelResponse;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtils;

import callback.LoggingObserver;

import rx.Observable;
import rx.Subscription;

import network.RequestManager;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.concurrent.Callable;

import tsm.request.QueryCalneRelResultRequest;

public class AlipayCalneRelTool implements CalneRelTool {
    /**
     * Holds only the latest query: a second querySign overwrites it, so release cancels just the
     * most recent one.
     */
    private Subscription subscription;

    @Override
    public void querySign(Context context, String cardType, String orderNo, CalneRelCallback callback) {
        subscription = Observable.fromCallable(new Callable<CalneRelResponse>() {

            @Override
            public CalneRelResponse call() {
                // Seed value, returned only if the first request throws; in that case the catch
                // block marks it with code 12.
                CalneRelResponse response = new CalneRelResponse();
                response.setErrorCode(0);
                // up to three attempts, waiting after every unsuccessful one
                for (int i = 0; i < 3; i++) {
                    try {
                        QueryCalneRelResultRequest querySignResultReq = new QueryCalneRelResultRequest(cardType, orderNo, null);
                        // Each attempt replaces response, so after three unsuccessful replies the
                        // last server reply is returned unchanged.
                        response = RequestManager.getInstance(context).execute(querySignResultReq).getResult();
                        if (response.isSuccess()) {
                            break;
                        }
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        Logger.error("occurs an exception for querySignResult", e);
                        response.setErrorCode(12);
                        response.setErrorDesc(ErrorMessages.getErrorDesc(context, 12));
                        break;
                    }
                }
                return response;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new LoggingObserver<CalneRelResponse>() {

                    @Override
                    public void onNext(CalneRelResponse response) {
                        if (callback != null) {
                            callback.onSignResult(response);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("querySignResult onError:", e);
                        // Builds a fresh response with the same code 12, so the callback sees one
                        // failure shape on either path.
                        CalneRelResponse response = new CalneRelResponse();
                        response.setErrorCode(12);
                        response.setErrorDesc(ErrorMessages.getErrorDesc(context, 12));
                        if (callback != null) {
                            callback.onSignResult(response);
                        }
                    }
                });
    }

    @Override
    public void launch(ProgressFragment fragment, Bundle data) {
        FragmentActivity activity = fragment.getActivity();
        // A detached fragment has no activity, so the launch is dropped without any message.
        if (activity == null) {
            return;
        }
        if (!AppUtils.isPackageInstalled(activity, "com.eg.android.AlipayGphone")) {
            ViewUtils.showToastFromResource(activity, R.string.nextpay_card_recharge_ali_pay_recharge);
            return;
        }
        String alipay = "alipays://platformapi/startapp?appId=60000157&appClearTop=false&startMultApp=YES&sign_params=" + Uri.encode(data.getString("encodeRequestData"));
        Logger.info("AlipayCalneRelTool:" + alipay);
        // The result returns to the fragment under request code 1000. This tool keeps the default
        // isRequestCodeValid, so any result code passes.
        fragment.startForResult(new Intent("android.intent.action.VIEW", Uri.parse(alipay)), 1000);
    }

    @Override
    public void release() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // The interface default is empty; this call only forwards to it.
        CalneRelTool.super.release();
    }
}
