/*
 * Requests from the community list screen: get the device location, and send the flow control,
 * temporary notify and card data upload for a chosen community.
 */
package com.miui.tsmclient.presenter.doorcardv3;

import com.miui.dalmedor.entity.CommunityInfo;
import com.miui.dalmedor.entity.MifareTag;

import mvp.BasePresenter;

public interface ICommunityListPresenter extends BasePresenter {
    void requestFlowControl(CommunityInfo communityInfo, String businessId);

    void requestLocation();

    void tempNotify(CommunityInfo communityInfo, String businessId);

    void uploadCardData(CommunityInfo communityInfo, MifareTag mifareTag, String businessId);
}
