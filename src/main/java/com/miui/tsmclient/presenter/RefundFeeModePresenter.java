package com.miui.tsmclient.presenter;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.RefundChannelInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.CollectionUtils;

import callback.LoggingObserver;
import card.api.CardService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Loads the refund channels for a card and hands them to the view sorted by mode priority.
 */
public class RefundFeeModePresenter extends BaseTsmPresenter<RefundChannelView> {


    /**
     * 查询退补方式
     */
    public void queryRefundFeeMode(final CardInfo cardInfo) {
        gc.a_2.n(new Callable<ServiceResult>() {
            @Override
            public ServiceResult call() {
                return new CardService().queryRefundFeeMode(getContext(), cardInfo);
            }
        }).B(mc.a_2.c()).t(ic.a_2.b())
                .z(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult result) {
                        if (result.isSuccess()) {
                            Object[] data = result.data;
                            if (data != null && data.length > 0) {

                                List<RefundChannelInfo> channelsInfo = (List<RefundChannelInfo>) data[0];
                                if (!CollectionUtils.isListEmpty(channelsInfo)) {
                                    // Sorts in place, highest priority first; for example,
                                    // priorities 1, 3, 2 become 3, 2, 1.
                                    Collections.sort(channelsInfo,new Comparator<RefundChannelInfo>() {
                                        @Override
                                        public int compare(RefundChannelInfo o1, RefundChannelInfo o2) {
                                            return o2.getMode().getPriority() - o1.getMode().getPriority();
                                        }
                                    });
                                    getView().showRefundChannels(channelsInfo);
                                } else {
                                    // A successful response with a null or empty list is shown as
                                    // a server-response error.
                                    getView().showError(getContext().getResources().getString(R.string.error_server_response));
                                }
                                return;
                            }
                        }
                        // Failures and empty data get a message resolved from both the code and
                        // the server message.
                        getView().showError(ErrorMessages.resolveErrorMessage(mContext, result.code, result.message));
                    }
                });
    }
}
