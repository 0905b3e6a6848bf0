/*
 * Checks whether a service is available through a single HTTP request that this model keeps so it
 * can cancel it. create builds the model and runs init, whose onInit hook also makes a
 * CompositeSubscription. release unsubscribes that container and cancels the last request.
 */
package com.miui.tsmclient.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.ServiceAvailableInfo;
import tsm.request.CheckServiceAvailableRequest;

import rx.subscriptions.CompositeSubscription;

public class ServiceModel extends TransitCardModel {

    private CheckServiceAvailableRequest mCheckServiceRequest;
    private CompositeSubscription mCompositeSubscription;

    public ServiceModel() {
    }

    public static ServiceModel create(Context context) {
        ServiceModel serviceModel = new ServiceModel();
        serviceModel.init(context, null);
        return serviceModel;
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Made in onInit, not the constructor, so a model that was never initialised has none;
        // release checks for null.
        mCompositeSubscription = new CompositeSubscription();
    }

    public void checkServiceAvailable(@NonNull ServiceAvailableInfo serviceInfo, @NonNull
            ResponseListener responseListener) {
        // A new check cancels the one still pending, so only the latest request is kept.
        if (mCheckServiceRequest != null) {
            HttpClient.getInstance(getContext()).cancel(mCheckServiceRequest);
        }
        mCheckServiceRequest = new CheckServiceAvailableRequest(getContext(), serviceInfo, responseListener);
        HttpClient.getInstance(getContext()).enqueue(mCheckServiceRequest);
    }

    @Override
    public void release() {
        if (mCompositeSubscription != null && !mCompositeSubscription.isUnsubscribed()) {
            mCompositeSubscription.unsubscribe();
            // Nulling it makes a second release skip the unsubscribe.
            mCompositeSubscription = null;
        }
        HttpClient.getInstance(getContext()).cancel(mCheckServiceRequest);
    }
}
