/*
 * View callbacks for each banner load outcome: banners found, none found, a load error, or no
 * network.
 */
package com.miui.tsmclient.presenter;

import com.miui.dalmedor.entity.ConfigInfo;

import mvp.BaseView;

import java.util.List;

public interface MiPayGuideBannerView extends BaseView {

    void showBanners(List<ConfigInfo.BannerInfo> bannerList);

    void showEmptyBanners();

    void showLoadError(int errorCode, String errorMessage);

    void showNoNetwork();

}
