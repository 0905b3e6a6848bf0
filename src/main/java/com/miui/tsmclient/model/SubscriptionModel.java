/*
 * Keeps a model's Rx subscriptions in one composite made in init; subclasses register through
 * addSubscription, and onDestroy unsubscribes them all together after the base teardown.
 */
package com.miui.tsmclient.model;

import com.miui.dalmedor.model.ModelBase;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class SubscriptionModel extends ModelBase {
    private CompositeSubscription subscriptions;

    @Override
    protected void init() {
        this.subscriptions = new CompositeSubscription();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.subscriptions.unsubscribe();
    }

    protected void addSubscription(Subscription subscription) {
        this.subscriptions.add(subscription);
    }
}
