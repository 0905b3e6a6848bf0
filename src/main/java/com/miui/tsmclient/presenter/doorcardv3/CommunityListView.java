/*
 * View for the community list screen: the location outcomes, community results, errors and loading
 * state, plus the apply-result callbacks it inherits.
 */
package com.miui.tsmclient.presenter.doorcardv3;

import app.evreza.response.CommunityListResponse;
import mvp.BaseView;

public interface CommunityListView extends BaseView, ApplyResultView {
    void onLocationServiceDisabled();

    void onLocationTimeout();

    void showCommunities(CommunityListResponse communityListResponse);

    void showError(int errorCode, String errorMsg);

    void showLoading();
}
