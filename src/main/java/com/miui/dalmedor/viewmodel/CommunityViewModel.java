/*
 * Issues community card requests through CommunityCardModel (load detail, save, update) and turns
 * each asynchronous result into a value on a dedicated LiveData. LiveDataResponseListener is the
 * shared bridge between them. On success it publishes the response; on failure it publishes the
 * cached response, or a freshly built one carrying the error code and message. Either value can
 * first pass through an optional ResultConverter. Observers therefore read error fields on a
 * BaseResponse subtype rather than receiving a separate failure signal.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.entity.CommunityInfo;
import com.miui.dalmedor.model.CommunityCardModel;
import com.miui.dalmedor.util.Logger;

import app.evreza.response.ApplyRecordResponse;
import app.evreza.response.CommunityListResponse;
import network.ResultCallback;
import response.BaseResponse;

public class CommunityViewModel extends androidx.lifecycle.AndroidViewModel {
    private final CommunityCardModel communityModel;
    private final MutableLiveData<ApplyRecordResponse> infoResult;

    private final MutableLiveData<BaseResponse> saveResult;
    private final MutableLiveData<BaseResponse> updateResult;
    private final MutableLiveData<CommunityListResponse> extraDetailResult;
    private final MutableLiveData<CommunityListResponse> detailResult;
    private final MutableLiveData<BaseResponse> removeResult;
    private final MutableLiveData<BaseResponse> clearResult;

    public CommunityViewModel(@NonNull Application application) {
        super(application);
        infoResult = new ControlledLiveData<>();
        saveResult = new ControlledLiveData<>();
        updateResult = new ControlledLiveData<>();
        extraDetailResult = new ControlledLiveData<>();
        detailResult = new ControlledLiveData<>();
        removeResult = new ControlledLiveData<>();
        clearResult = new ControlledLiveData<>();
        communityModel = CommunityCardModel.create(application);
    }

    @Override
    protected void onCleared() {
        // The model is released before the base class cleanup runs.
        communityModel.release();
        super.onCleared();
    }

    public LiveData<CommunityListResponse> getDetailResult() {
        return detailResult;
    }

    public LiveData<BaseResponse> getSaveResult() {
        return saveResult;
    }

    public LiveData<BaseResponse> getUpdateResult() {
        return updateResult;
    }

    public void loadDetail(String communityId) {
        // The converter stamps the requested id onto the response as its selected id, on both the
        // success and failure paths, so the observer knows which community the detail belongs to.
        communityModel.queryByString(communityId, new LiveDataResponseListener<>(CommunityListResponse.class,
                detailResult, rsp -> bindKeyword(communityId, rsp)));
    }

    /**
     * Mutates and returns the same response object rather than a copy.
     */
    private static CommunityListResponse bindKeyword(String keyword, CommunityListResponse rsp) {
        rsp.setSelectedId(keyword);
        return rsp;
    }

    public void saveCommunity(String issuerId, String orgId, CommunityInfo data) {
        communityModel.requestCard(issuerId, orgId, data, new LiveDataResponseListener<>(BaseResponse.class, saveResult));
    }

    public void updateCommunity(CommunityInfo data, String issuerId, String orgId, String cardId) {
        communityModel.requestSecure(data, issuerId, orgId, cardId, new LiveDataResponseListener<>(BaseResponse.class, updateResult));
    }

    /**
     * The Class token is used only to build an empty response when a failure arrives without one.
     * With a null converter, values are published unchanged.
     */
    private static class LiveDataResponseListener<T extends BaseResponse> implements ResultCallback<T> {
        private final Class<T> clazz;
        private final MutableLiveData<T> target;
        private final ResultConverter<T> converter;

        LiveDataResponseListener(Class<T> clazz, MutableLiveData<T> target) {
            this(clazz, target, null);
        }

        LiveDataResponseListener(Class<T> clazz, MutableLiveData<T> target, ResultConverter<T> handler) {
            this.clazz = clazz;
            this.target = target;
            this.converter = handler;
        }

        @Override
        public void onFailed(int errorCode, String error, T cache) {
            try {
                // Without a response body, build an empty one carrying the error.
                if (cache == null) {
                    // newInstance needs an accessible no-argument constructor. If it or the
                    // converter throws, the error is logged and the target LiveData keeps its
                    // previous value.
                    cache = clazz.newInstance();
                    cache.setErrorCode(errorCode);
                    cache.setErrorDesc(error);
                }
                T result;
                if (converter != null) {
                    // A cached failure body goes through the converter just like a successful one.
                    result = converter.convert(cache);
                } else {
                    result = cache;
                }
                target.setValue(result);
            } catch (Throwable t) {
                Logger.e("an error occurred in LiveDataResponseListener", t);
            }
        }

        /**
         * Unlike onFailed, this path does not catch exceptions from the converter, so they
         * propagate out of the callback.
         */
        @Override
        public void onSuccess(T result) {
            T tmp;
            if (converter != null) {
                tmp = converter.convert(result);
            } else {
                tmp = result;
            }
            target.setValue(tmp);
        }
    }

    /**
     * Receives the response and returns the value to publish. It may modify and return the same
     * instance, as bindKeyword does.
     */
    public interface ResultConverter<T> {
        T convert(T data);
    }
}
