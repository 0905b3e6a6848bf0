/*
 * Loads guide banner configuration for a card through MiPayUnbindModel and hands it to the view as
 * banner objects plus their image strings. A connectivity check runs first; when offline the view
 * gets onNetWorkError and no request is made. On success, the first content string for the group
 * id is parsed as a JSON array of BannerInfo, and missing or empty data at any step gives
 * onRequestGuideEmpty. init must run first, since it sets both the model and the context.
 */
package com.miui.tsmclient.presenter;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.tsmclient.model.MiPayUnbindModel;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclient.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class MiPayUnbindPresenter extends BasePresenter<MiPayUnbindContract.View> implements MiPayUnbindContract.Presenter {

    /**
     * Set in init; calling loadMiPayGuideBannerList before init throws a NullPointerException.
     */
    MiPayUnbindModel mipayUnbindModel;

    Context mContext;

    @Override
    public void loadMiPayGuideBannerList(BankCardInfo bankCardInfo, final String groupId) {
        if (!NetworkUtil.isConnected(mContext)) {
            MiPayUnbindContract.View view = getView();
            if (view != null) {
                view.onNetWorkError();
            }
            return;
        }
        mipayUnbindModel.queryGuideConfig(bankCardInfo, groupId, new ResponseListener<GroupConfigInfo>() {
            @Override
            public void onSuccess(GroupConfigInfo groupConfigInfo) {
                if (getView() == null) {
                    return;
                }
                if (groupConfigInfo == null || groupConfigInfo.getGroupConfigMap() == null) {
                    getView().onRequestGuideEmpty();
                    return;
                }
                // The group id is used both to select the request and as the content key read back
                // here.
                List<String> bankBannerList = groupConfigInfo.getContentList(null, groupId);
                if (bankBannerList == null || bankBannerList.isEmpty()) {
                    getView().onRequestGuideEmpty();
                    return;
                }
                Gson gson = new GsonBuilder().create();
                List<ConfigInfo.BannerInfo> bannerInfoList = gson
                        .fromJson(bankBannerList.get(0), new TypeToken<List<ConfigInfo.BannerInfo>>() {
                        }.getType());
                if (bannerInfoList == null || bannerInfoList.isEmpty()) {
                    getView().onRequestGuideEmpty();
                    return;
                }
                // Each banner's mBannerImg is added in banner order, so index i in both lists
                // passed to the view refers to the same banner.
                List<String> bankBannerContentList = new ArrayList<>();
                for (ConfigInfo.BannerInfo bannerInfo : bannerInfoList) {
                    bankBannerContentList.add(bannerInfo.mBannerImg);
                }
                getView().onRequestGuideSuccess(bannerInfoList, bankBannerContentList);
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, GroupConfigInfo groupConfigInfo) {
                if (getView() != null) {
                    // The error is logged before it is forwarded; when the view has detached,
                    // nothing is logged.
                    LogUtils.e("onFailed " + errorMsg);
                    getView().onRequestGuideError(errorCode, errorMsg);
                }
            }

        });
    }

    @Override
    public void init(Context context, Bundle bundle) {
        mipayUnbindModel = MiPayUnbindModel.create(context);
        mContext = context;
    }

}
