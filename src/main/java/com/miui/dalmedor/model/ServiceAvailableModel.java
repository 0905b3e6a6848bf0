/*
 * Checks whether a service is available for a ServiceAvailableInfo by submitting one
 * CheckServiceAvailableRequest through RequestManager. A new check cancels the previous one.
 * release unsubscribes the composite subscription created in init and cancels the pending check.
 */
package com.miui.dalmedor.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.miui.dalmedor.entity.ServiceAvailableInfo;

import rx.subscriptions.CompositeSubscription;
import network.RequestManager;
import network.ResultCallback;
import tsm.request.CheckServiceAvailableRequest;

public class ServiceAvailableModel extends CardListModel {
    private CompositeSubscription compositeSubscription;
    private CheckServiceAvailableRequest availabilityRequest;

    public static ServiceAvailableModel create3(Context context) {
        ServiceAvailableModel model = new ServiceAvailableModel();
        model.attach(context, null);
        return model;
    }

    @Override
    protected void init() {
        super.init();
        // Created per init. Nothing in this class adds to it; release clears it.
        this.compositeSubscription = new CompositeSubscription();
    }

    public void checkServiceAvailable(@NonNull ServiceAvailableInfo info, @NonNull ResultCallback callback) {
        // The guard skips cancellation on the first call, while no request exists yet.
        if (this.availabilityRequest != null) {
            RequestManager.getInstance(getContext()).cancel(this.availabilityRequest);
        }
        this.availabilityRequest = new CheckServiceAvailableRequest(getContext(), info, callback);
        RequestManager.getInstance(getContext()).submit(this.availabilityRequest);
    }

    @Override
    public void release() {
        if (this.compositeSubscription != null && !this.compositeSubscription.isUnsubscribed()) {
            // Setting the field to null makes a second release skip this block.
            this.compositeSubscription.unsubscribe();
            this.compositeSubscription = null;
        }
        RequestManager.getInstance(getContext()).cancel(this.availabilityRequest);
    }
}
