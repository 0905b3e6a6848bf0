/*
 * Shows the Mifare guide banner. A cached copy from preferences is emitted at once; then the
 * latest banner config is fetched and, when its image URL differs from the cached one, stored back
 * and emitted. loadGuideBanner drives both steps with a lazily created GroupConfigModel that
 * onCleared releases. currentBanner holds the cached copy used for the comparison.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.tsmclient.model.GroupConfigModel;
import network.ResultCallback;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;

import java.lang.reflect.Type;
import java.util.List;

public class GuideBannerViewModel extends AndroidViewModel {

    private final ControlledLiveData<ConfigInfo.BannerInfo> bannerData = new ControlledLiveData<>();
    private GroupConfigModel guideQuery;
    private ConfigInfo.BannerInfo currentBanner;

    public GuideBannerViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected void onCleared() {
        if (guideQuery != null) {
            guideQuery.release();
            guideQuery = null;
        }
        super.onCleared();
    }

    public ControlledLiveData<ConfigInfo.BannerInfo> getBannerLiveData() {
        return bannerData;
    }

    public void loadGuideBanner() {

        // 查询banner img
        if (guideQuery == null) {
            // Created on the first call and reused by later calls until onCleared releases it.
            guideQuery = GroupConfigModel.create(getApplication());
        }

        // 取之前的banner info
        String bannerInfoJson = PreferenceUtils.getString(getApplication(),
                "mifare_guide_banner_info", "");
        if (TextUtils.isEmpty(bannerInfoJson)) {
            // With nothing cached, null is posted so observers can hide the banner until the fresh
            // query answers.
            bannerData.setValue(null);
        } else {
            // The stored JSON is written by toJson in onSuccess, so it parses back into the same
            // BannerInfo type.
            currentBanner = new Gson().fromJson(bannerInfoJson, ConfigInfo.BannerInfo.class);
            bannerData.setValue(currentBanner);
        }


        // 查询最新的banner info
        MifareCardInfo cardInfo = new MifareCardInfo();
        // A default MifareCardInfo serves both as the query card and as the source of the card
        // type used to pick the content list.
        guideQuery.queryGroupConfig(cardInfo,
                "MIFARE_GUIDE_IMG_NEW", new ResultCallback<GroupConfigInfo>() {
                    @Override
                    public void onFailed(int errCode, String errMsg, @Nullable GroupConfigInfo data) {
                        Logger.debug("queryGuideImage onFailed called. errorCode:" + errCode + ", errorMsg:" + errMsg);

                        // A failed query posts null even when a cached banner was shown, so
                        // observers drop it.
                        bannerData.setValue(null);
                    }

                    @Override
                    public void onSuccess(GroupConfigInfo data) {
                        Logger.debug("queryGuideImage onSuccess called.");

                        // 取MIFARE_GUIDE_IMG_NEW节点的内容
                        List<String> bannerList = data.getContentList(
                                cardInfo.mCardType, "MIFARE_GUIDE_IMG_NEW");
                        // An empty list or a blank first entry returns early, leaving the cached
                        // banner in place.
                        if (bannerList.isEmpty() || TextUtils.isEmpty(bannerList.get(0))) {
                            return;
                        }

                        Gson gson = new GsonBuilder().create();
                        Type type = new TypeToken<ConfigInfo.BannerInfo>() {
                        }.getType();
                        ConfigInfo.BannerInfo latestBanner = gson.fromJson(
                                bannerList.get(0), type);

                        // 前后对比
                        if (currentBanner == null ||
                                !TextUtils.equals(latestBanner.getBannerImgURL(getApplication()),
                                        currentBanner.getBannerImgURL(getApplication()))) {
                            // The image URL decides freshness. With no cached banner or a
                            // different URL, the new banner is persisted and emitted; an equal URL
                            // emits nothing more.
                            PreferenceUtils.putString(getApplication(),
                                    "mifare_guide_banner_info", new Gson().toJson(latestBanner));
                            bannerData.setValue(latestBanner);
                        }
                    }
                });
    }
}
