/*
 * Declares the screen contract for a community list, whose presenter and view each also inherit
 * the flow-control calls from FlowControlContract.
 */
package com.miui.tsmclient.presenter.doorcardv3;

import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.tsmclient.common.mvp.IView;
import com.miui.dalmedor.entity.CommunityInfo;
import com.miui.tsmclient.net.doorcardv3.response.QueryCommunitiesResponse;

public interface CommunityListContract {

    /**
     * Implementations must also provide requestFlowControl, tempNotify and uploadCardData, because
     * this interface extends FlowControlContract.Presenter.
     */
    interface Presenter extends IPresenter<View>, FlowControlContract.Presenter {
        void requestLocation();
    }

    interface View extends IView, FlowControlContract.View {
        CommunityInfo getSelectedCommunity();
        boolean isAlreadySelectedCommunity();
        void updateCommunityList(QueryCommunitiesResponse response);
        void showRequestLocationFailed();
        void setSelectedCommunity(CommunityInfo communityInfo);
        void showDialog();
        void showError(int i, String str);
    }
}
