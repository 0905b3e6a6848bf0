/*
 * Presenter that loads a card's guide banners from a group config queried by key. With no network
 * it tells the view at once and sends no query. Otherwise the model's callback parses the config
 * entry stored under the same key into banner items. It then picks one view call: banners, empty
 * or error. Results that arrive with no view attached are dropped.
 */
package com.miui.tsmclient.presenter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.dalmedor.model.BankDiscountModel;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;

import network.ResultCallback;

import java.util.List;

public class MiPayUnbindGuideBannerPresenterImpl extends BaseTsmPresenter<MiPayGuideBannerView> implements MiPayGuideBannerPresenter {
    /**
     * Set in onInit, so loads need init to have run. It is released before the base release in
     * onRelease.
     */
    BankDiscountModel mipayUnbindModel;

    @Override
    public void loadMiPayGuideBannerList(BankCardInfo cardInfo, final String key) {
        // Checked before querying, so calls made while offline never reach the model; if no view
        // is attached, nothing is shown either.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            MiPayGuideBannerView view = getView();
            if (view != null) {
                view.showNoNetwork();
            }
            return;
        }
        // The same key both selects the config and names the entry read from it.
        mipayUnbindModel.queryGroupConfig(cardInfo, key, new ResultCallback<GroupConfigInfo>() {
            @Override
            public void onSuccess(GroupConfigInfo groupConfigResult) {
                if (getView() == null) {
                    return;
                }

                if (groupConfigResult == null || groupConfigResult.getGroupConfigMap() == null) {
                    getView().showEmptyBanners();
                    return;
                }
                List<String> miPayUnBindBannerConfigs = groupConfigResult.getContentList(null, key);
                if (miPayUnBindBannerConfigs != null && !miPayUnBindBannerConfigs.isEmpty()) {
                    Gson gson = new GsonBuilder().create();
                    // Only the first entry is used, parsed as a JSON array of BannerInfo; a null
                    // or empty parse counts as no banners.
                    List<ConfigInfo.BannerInfo> list = (List) gson.fromJson(miPayUnBindBannerConfigs.get(0), new TypeToken<List<ConfigInfo.BannerInfo>>() {
                    }.getType());
                    if (list == null || list.isEmpty()) {
                        getView().showEmptyBanners();
                    } else {
                        getView().showBanners(list);
                    }
                } else {
                    getView().showEmptyBanners();
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMessage, GroupConfigInfo groupConfigResult) {
                if (getView() != null) {
                    Logger.error("onFailed " + errorMessage);
                    getView().showLoadError(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    protected void onInit() {
        super.onInit();
        mipayUnbindModel = BankDiscountModel.create(mContext);
    }

    @Override
    protected void onRelease() {
        mipayUnbindModel.release();
        super.onRelease();
    }
}
