/*
 * Fetches the details of one car key card from the server on the calling thread, returning the
 * first CCC key in the response or null. The request is held in a field so that onDestroy can
 * cancel it through the RequestManager obtained in init.
 */
package app.carkey;

import android.content.Context;

import tsm.request.CarKeyListRequest;

import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.model.ModelBase;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;

import network.RequestManager;

import java.io.IOException;
import java.util.List;

public class CarKeyDetailFetcher extends ModelBase {
    private CarKeyListRequest detailRequest;
    private RequestManager requestManager;

    /**
     * The fetcher is attached to the context before it is returned. Its RequestManager is assigned
     * only in init, so getCarKeyDetail needs init to have run first.
     */
    public static CarKeyDetailFetcher create(Context context) {
        CarKeyDetailFetcher fetcher = new CarKeyDetailFetcher();
        fetcher.attach(context, null);
        return fetcher;
    }

    @Override
    protected void init() {
        super.init();
        requestManager = RequestManager.getInstance(getContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestManager.cancel(detailRequest);
    }

    public CarKeyCardInfo getCarKeyDetail(String cardId) {
        try {
            if (detailRequest == null) {
                // The request is built on the first call only. Every later call re-executes this
                // same request object.
                detailRequest = new CarKeyListRequest(getContext(), "CCC", null, null, cardId);
            }
            CarKeyListRequest.CarKeyListResponse carKeyListResponse =
                    requestManager.execute(detailRequest).getResult();
            // The result is null on an IOException, on an unsuccessful request, or when the CCC
            // key list is empty.
            if (detailRequest.isSuccess()) {
                List<CarKeyCardInfo> list = carKeyListResponse.getData().getCccKeys();
                if (!CollectionUtils.isListEmpty(list)) {
                    return list.get(0);
                }
            }
        } catch (IOException ioException) {
            Logger.error("IOException when get car key detail, ", ioException);
        }
        return null;
    }
}
