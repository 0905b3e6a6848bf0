/*
 * Looks up car key card details for an aid by first checking the card store reached through the
 * fetcher's context, and falling back to the fetcher only when the store has no entry. The fetcher
 * is built once in the constructor and reused for every lookup.
 */
package com.miui.dalmedor.repository;

import android.content.Context;

import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfoManager;

import app.carkey.CarKeyDetailFetcher;

public class LocalCardInfoSource implements CardInfoSource {

    private final CarKeyDetailFetcher infoProvider;

    public LocalCardInfoSource(Context context) {
        this.infoProvider = CarKeyDetailFetcher.create(context);
    }

    @Override
    public CarKeyCardInfo findCardInfo(String aid) {
        // Prefer the locally stored card, otherwise ask the fetcher
        CarKeyCardInfo localCardInfo = (CarKeyCardInfo) CardInfoManager.getInstance(infoProvider.getContext()).getCardInfo(aid);
        // A stored card that is not a CarKeyCardInfo fails the cast above before this check is
        // reached.
        if (localCardInfo == null) {
            return infoProvider.getCarKeyDetail(aid);
        }
        return localCardInfo;
    }

}
