package app.carkey;

import android.os.Bundle;

import androidx.lifecycle.t_2;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.model.ServiceResult;

/**
 * All results reach the caller through the t_2 callback rather than as return values.
 */
public interface CarKeyShareApi<T extends CardInfo> {
    /**
     * release resources
     */
    void releaseServices();

    /**
     * process a digital key update described by the bundle
     */
    void processKeyInvitation(Bundle bundle, t_2<ServiceResult> callback);

    /**
     * query card info by card id
     */
    void queryCardInfo(String cardId, t_2<ServiceResult> callback);

    /**
     * query all members of shared car key
     */
    void queryShares(T cardInfo, String nextPageToken, String oldSharedId, t_2<ServiceResult> callback);
}
