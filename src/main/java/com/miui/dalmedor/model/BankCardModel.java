/*
 * Drives in-app bank card payments: token, pay and result-notify calls go to the card store
 * inherited from CardModel, while startPay, queryPayResult and queryCoupons send requests through
 * RequestManager. A successful pay or query copies the order, discount and pay amounts from the
 * server's result into the caller's InAppTransData through setAmounts, and the same transData
 * object is returned inside the ServiceResult. startPay falls back to polling queryPayResult when
 * the server answers with code 5007. These methods block the calling thread on network calls and,
 * while polling, on sleeps.
 */
package com.miui.dalmedor.model;

import android.os.Bundle;

import com.google.gson.Gson;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.InAppTransData;
import com.miui.dalmedor.entity.PayResultInfo;
import com.miui.dalmedor.entity.QrCouponInfo;
import com.miui.dalmedor.util.Logger;
import com.unionpay.tsmservice.mi.result.QueryPromotionResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import network.RequestManager;
import tsm.request.CouponQueryRequest;
import tsm.request.PayOrderRequest;
import tsm.request.QueryPayResultRequest;
import request.GsonRequest;

public class BankCardModel extends CardModel {

    /**
     * Order and discount amounts are always copied. The pay amount is set only when the
     * transaction amount exceeds the discount, e.g. 1000 - 300 = 700. If the discount is equal or
     * larger, the pay amount is set to zero.
     */
    private void setAmounts(InAppTransData transData, PayResultInfo payResultInfo) {
        long transAmount = payResultInfo.getTransactionAmount();
        long discountAmount = payResultInfo.getDiscountAmount();
        transData.setOrderAmount(transAmount);
        transData.setDiscountAmount(discountAmount);
        if (transAmount > discountAmount) {
            transData.setPayAmount(transAmount - discountAmount);
        } else {
            transData.setPayAmount(0);
        }
    }

    @Override
    public List<CardInfo> getCardsInGroup(CardInfo cardInfo) {
        // Regroups the base class's card list by group type and returns only the list for the
        // given card's group; groupByType fills an empty list for every CardGroupType value, so a
        // known group with no cards yields an empty list.
        return groupByType(super.getCardsInGroup(cardInfo))
                .get(CardGroupType.newInstance(cardInfo.mCardGroupId));
    }

    public String getPayParams(CardInfo card, InAppTransData transData) {
        return cardStore.getToken(card, transData);
    }

    public ServiceResult payWithCard(CardInfo card, InAppTransData transData) {
        return cardStore.requestInappPay(card, transData);
    }

    public ServiceResult getPayResultByCode(int payResultCode, InAppTransData transData) {
        return cardStore.notifyInappPayResult(payResultCode, transData);
    }

    public ServiceResult queryPayResult(InAppTransData transData, BankCardInfo cardInfo) {
        try {
            // Asks the server for the outcome of an existing transaction, identified by the
            // transaction number and the card's reference id.
            GsonRequest<PayOrderRequest.PayOrderResponse> request = new QueryPayResultRequest(transData.getTransactionNo(), cardInfo.mVCReferenceId);
            PayOrderRequest.PayOrderResponse response = RequestManager.getInstance(getContext()).execute(request).getResponse();
            // Success is read from the request, not the response; on failure the server's error
            // code and description are passed back without transData.
            if (request.isSuccess()) {
                PayResultInfo payResultInfo = response.getData();
                setAmounts(transData, payResultInfo);
                // Code 0 marks success, and the data is the transData just updated by setAmounts.
                return new ServiceResult(0, response.getErrorDesc(), transData);
            } else {
                return new ServiceResult(response.getErrorCode(), response.getErrorDesc());
            }
        } catch (IOException e) {
            Logger.error("BankCardModel queryPayResult fail ", e);
            // IO failure returns null, which the polling loop in startPay treats as a reason to
            // keep waiting.
            return null;
        }
    }

    public ServiceResult startPay(InAppTransData transData, BankCardInfo cardInfo) {
        try {
            GsonRequest<PayOrderRequest.PayOrderResponse> request = new PayOrderRequest(transData, cardInfo);
            PayOrderRequest.PayOrderResponse response = RequestManager.getInstance(getContext()).execute(request).getResponse();
            if (request.isSuccess()) {
                PayResultInfo payResultInfo = response.getData();
                setAmounts(transData, payResultInfo);
                return new ServiceResult(0, "", transData);
            } else if (response.getErrorCode() == 5007) {
                for (int i = 1; i <= 10; i++) {
                    ServiceResult result = queryPayResult(transData, cardInfo);
                    // A null result or another 5007 keeps the loop going.
                    if (result != null && result.code != 5007) {
                        return result;
                    }

                    try {
                        // query pay result every 5 seconds
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so code further up the stack can still see
                        // the interruption, then gives up with code 11.
                        Thread.currentThread().interrupt();
                        Logger.error("BankCardModel startPay sleep interrupt ", e);
                        return new ServiceResult(11, getContext().getString(R.string.error_interrupted), transData);
                    }
                }

                // After ten polls without a definite answer, code 5007 is reported with a local
                // message instead of the server's.
                return new ServiceResult(5007, getContext().getString(R.string.pay_result_error_msg), transData);
            } else {
                return new ServiceResult(response.getErrorCode(), response.getErrorDesc(), transData);
            }
        } catch (IOException e) {
            Logger.error("BankCardModel startPay fail ", e);
            // IO failure of the initial pay request gives code 2 with no message or data.
            return new ServiceResult(2);
        }
    }

    public Bundle queryCoupons(InAppTransData transData, BankCardInfo cardInfo) {
        // The bundle comes back empty when the request fails or throws; only a successful response
        // adds the "result" entry.
        Bundle bundle = new Bundle();
        GsonRequest<CouponQueryRequest.CouponQueryResponse> request = new CouponQueryRequest(transData.getTransactionNo(), cardInfo.mVCReferenceId);
        try {
            CouponQueryRequest.CouponQueryResponse response = RequestManager.getInstance(getContext()).execute(request).getResponse();
            if (request.isSuccess()) {
                List<Object> resultList = new ArrayList<>();
                List<QrCouponInfo> couponList = response.getCouponInfoList();
                for (QrCouponInfo coupon : couponList) {
                    // Each coupon is converted using the pay amount currently held in transData,
                    // such as the value setAmounts last wrote.
                    resultList.add(coupon.getInAppPromotionData(transData.getPayAmount()));
                }

                // The converted promotions are serialized to JSON and passed on as a string inside
                // QueryPromotionResult.
                String jsonStr = new Gson().toJson(resultList);
                QueryPromotionResult result = new QueryPromotionResult();
                result.setPromotions(jsonStr);
                bundle.putParcelable("result", result);
            }
        } catch (IOException e) {
            Logger.error("BankCardModel queryCoupons fail ", e);
        }

        return bundle;
    }

}
