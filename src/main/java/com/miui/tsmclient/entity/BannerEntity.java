/*
 * Pairs a banner key with a list of BannerRequest items. Both are set once in the constructor and
 * returned by the getters as given, with the list not copied.
 */
package com.miui.tsmclient.entity;

import java.util.List;

import tsm.request.BannerRequest;

public class BannerEntity {

    private String mBannerKey;
    private List<BannerRequest.BannerItem> mBannerConfigurationPlatformV2List;

    public BannerEntity(String bannerKey, List<BannerRequest.BannerItem> bannerConfigurationPlatformV2List) {
        mBannerKey = bannerKey;
        mBannerConfigurationPlatformV2List = bannerConfigurationPlatformV2List;
    }

    public List<BannerRequest.BannerItem> getBannerConfigurationPlatformV2List() {
        return mBannerConfigurationPlatformV2List;
    }

    public String getBannerKey() {
        return mBannerKey;
    }
}
