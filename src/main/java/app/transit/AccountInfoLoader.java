/*
 * Fetches share-invitation user info for a partner id and open id off the main thread. It delivers
 * the result as a ServiceResult to a LoggingObserver on the main thread, and hands the
 * subscription to addSubscription.
 */
package app.transit;

import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.model.SubscriptionModel;
import com.miui.dalmedor.util.Logger;

import callback.LoggingObserver;

import app.net.response.UserInfoResponse;

import network.RequestManager;
import network.RequestException;

import tsm.request.ShareInvitationUserInfoRequest;

import java.io.IOException;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AccountInfoLoader extends SubscriptionModel {
    /**
     * Result codes are 0 with the response data on success, and the server's error code and
     * description on a failed response. RequestException gives 14, and a null response or an
     * IOException gives 2.
     */
    private ServiceResult fetchAccountInfo(String partnerId, String openId) {
        ServiceResult result = new ServiceResult();
        ShareInvitationUserInfoRequest request = new ShareInvitationUserInfoRequest(partnerId, openId);
        try {
            UserInfoResponse response = RequestManager.getInstance(getContext()).newCall(request).execute();
            if (response != null && response.isSuccess()) {
                result.code = 0;
                result.setData(response.getData());
            } else if (response != null) {
                result.code = response.getErrorCode();
                result.message = response.getErrorDesc();
            } else {
                result.code = 2;
            }
        } catch (RequestException e) {
            result.code = 14;
        } catch (IOException e) {
            Logger.error("occurs an error for getting account", e);
            result.code = 2;
        }
        return result;
    }

    public void loadAccountInfo(final String partnerId, final String openId, final LoggingObserver<ServiceResult> listener) {
        // fetchAccountInfo catches request errors itself, so they arrive as codes in onNext rather
        // than through onError.
        addSubscription(Observable.fromCallable(() -> fetchAccountInfo(partnerId, openId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult serviceResult) {
                        // Only onNext is forwarded; completion and errors stay with this inner
                        // observer and never reach listener.
                        listener.onNext(serviceResult);
                    }
                }));
    }
}
