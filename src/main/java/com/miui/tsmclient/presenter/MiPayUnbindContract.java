/*
 * Declares the view and presenter for loading a card's guide banners by group id: the view
 * receives an empty, success, error or no-network outcome, and the banner list arrives together
 * with a same-order list of image strings.
 */
package com.miui.tsmclient.presenter;

import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.tsmclient.common.mvp.IView;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.ConfigInfo;

import java.util.List;

public interface MiPayUnbindContract {

    interface View extends IView {

        void onRequestGuideEmpty();

        void onRequestGuideSuccess(List<ConfigInfo.BannerInfo> bankBannerList, List<String> bankBannerContentList);

        void onRequestGuideError(int errorCode, String errorMsg);

        void onNetWorkError();
    }

    interface Presenter extends IPresenter<View> {

        void loadMiPayGuideBannerList(BankCardInfo bankCardInfo, String groupId);
    }

}
