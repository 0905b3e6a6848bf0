/*
 * Screen callbacks for refund channels: either the list of channels to show or an error message.
 */
package com.miui.tsmclient.presenter;

import com.miui.dalmedor.entity.RefundChannelInfo;

import mvp.BaseView;

import java.util.List;

public interface RefundChannelView extends BaseView {
    /**
     * 展示退补渠道列表
     * @param channelsInfo 列表
     */
    void showRefundChannels(List<RefundChannelInfo> channelsInfo);

    void showError(String str);
}
