package com.miui.dalmedor.presenter.doorcardv3;

import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.DoorCardProducts;
import com.miui.dalmedor.entity.MifareTag;
import com.miui.tsmclient.model.ServiceResult;

import mvp.BaseView;

/**
 * View callbacks for door-card screens: products, tags, banners, progress and errors.
 */
public interface DoorCardView extends BaseView {

    void onCardUpdated(ServiceResult result);

    void showDoorCardProducts(DoorCardProducts products);

    void showProgress();

    void showMifareTag(MifareTag mifareTag);

    void showBanner(ConfigInfo.BannerInfo bannerInfo);

    void showError(int error, String msg);

    void showCopyEncryptSupport(boolean isSupport);
}
