package app.carkey;

import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.model.ServiceResult;

/**
 * All results reach the caller through the MutableLiveData callback rather than as return values.
 */
public interface CarKeyShareApi<T extends CardInfo> {
    /**
     * release resources
     */
    void releaseServices();

    /**
     * process a digital key update described by the bundle
     */
    void processKeyInvitation(Bundle bundle, MutableLiveData<ServiceResult> callback);

    /**
     * query card info by card id
     */
    void queryCardInfo(String cardId, MutableLiveData<ServiceResult> callback);

    /**
     * query all members of shared car key
     */
    void queryShares(T cardInfo, String nextPageToken, String oldSharedId, MutableLiveData<ServiceResult> callback);
}
