/*
 * Bank-card handler that forwards each request to the BankCardOperation built by createOperation.
 * For applyToken, queryBankList, batchApplyToken, queryBankCardInfoList, sync and
 * queryBankCardFirstPage, a result with code 0 has its raw TsmRpcModels response in data[0]
 * replaced, in the same ServiceResult, by BankCardOperation's parsed form. A result with any other
 * code comes back untouched, so callers must check code before they cast data[0]. All other
 * methods return the operation's result as it is.
 */
package app.bankcard;

import android.content.Context;
import android.os.Bundle;

import app.tsm.operation.BaseCardHandler;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.InAppTransData;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.TsmRpcModels;

public class BankCardService extends BaseCardHandler<BankCardOperation, BankCardInfo> {
   @Override
   protected BankCardOperation createOperation() {
      return new BankCardOperation();
   }

   @Override
   public ServiceResult delete(Context context, BankCardInfo bankCardInfo, Bundle bundle) {
      // Deletion has no operation method of its own here; it goes through performCardAction with
      // the caller's bundle unchanged.
      return operation.performCardAction(context, bankCardInfo, bundle);
   }

   /**
    * Reads the field directly, so a null bankCardInfo throws NullPointerException.
    */
   public String getVcReferenceId(BankCardInfo bankCardInfo) {
      return bankCardInfo.mVCReferenceId;
   }

   public ServiceResult queryCardsFromServer(Context context) {
      return operation.queryCardsFromServer(context);
   }

   public ServiceResult fetchCardData(Context context, CardInfo cardInfo, Bundle bundle) {
      return operation.fetchCardData(context, cardInfo, bundle);
   }

   public ServiceResult applyToken(Context context, Bundle bundle) {
      ServiceResult serviceResult = operation.applyToken(context, bundle);
      if (serviceResult.code == 0) {
         // The parse replaces data[0] in place, so after a success the caller sees the parsed
         // object and never the raw ApplyTokenResponse.
         serviceResult.data[0] = BankCardOperation.parseApplyTokenResponse((TsmRpcModels.ApplyTokenResponse)serviceResult.data[0]);
      }

      return serviceResult;
   }

   public ServiceResult queryBankList(Context context) {
      ServiceResult result = operation.queryBankList(context);
      if (result.code == 0) {
         result.data[0] = BankCardOperation.parseBankListResponse((TsmRpcModels.QueryBankListResponse)result.data[0]);
      }

      return result;
   }

   public ServiceResult batchApplyToken(Context context, Bundle bundle) {
      ServiceResult serviceResult = operation.batchApplyToken(context, bundle);
      if (serviceResult.code == 0) {
         serviceResult.data[0] = BankCardOperation.parseBatchApplyTokenResponse((TsmRpcModels.BatchApplyTokenResponse)serviceResult.data[0]);
      }

      return serviceResult;
   }

   public ServiceResult queryBankCardInfoList(Context context) {
      ServiceResult serviceResult = operation.queryBankCardInfoList(context);
      if (serviceResult.code == 0) {
         // The repeated bank-card field is pulled out of the response before parsing. sync does
         // the same, so both methods leave data[0] in the same shape.
         serviceResult.data[0] = BankCardOperation.parseBankCardInfoList(((TsmRpcModels.QueryBankCardInfoResponse)serviceResult.data[0]).getBankCardInfoListList());
      }

      return serviceResult;
   }

   @Override
   public ServiceResult sync(Context context, BankCardInfo cardInfo, Bundle extras) {
      // A null cardInfo leaves aid null, and that null is passed on to queryCards.
      String aid = null;
      if (cardInfo != null) {
         aid = cardInfo.mAid;
      }

      ServiceResult serviceResult = operation.queryCards(context, aid);
      if (serviceResult.code == 0) {
         serviceResult.data[0] = BankCardOperation.parseBankCardInfoList(((TsmRpcModels.QueryBankCardInfoResponse)serviceResult.data[0]).getBankCardInfoListList());
      }

      return serviceResult;
   }

   public ServiceResult queryDefaultCard(Context context) {
      return operation.queryDefaultCard(context);
   }

   public ServiceResult queryCardDetails(Context context, CardInfo cardInfo, Bundle bundle) {
      return operation.queryCardDetails(context, cardInfo, bundle);
   }

   public ServiceResult queryBankCardFirstPage(Context context) {
      ServiceResult serviceResult = operation.queryBankCardFirstPage(context);
      if (serviceResult.code == 0) {
         serviceResult.data[0] = BankCardOperation.parseFirstPageResponse((TsmRpcModels.BankCardFirstPageResponse)serviceResult.data[0]);
      }

      return serviceResult;
   }

   public ServiceResult queryCardStatus(Context context, CardInfo cardInfo) {
      return operation.queryCardStatus(context, cardInfo);
   }

   public ServiceResult queryCardState(Context context, CardInfo cardInfo, Bundle bundle) {
      return operation.queryCardState(context, cardInfo, bundle);
   }

   public ServiceResult sendCardRequest(Context context, CardInfo cardInfo, String requestType) {
      // Supplies an empty Bundle so this call takes the same operation path as
      // sendCardRequestWithBundle.
      return operation.sendCardRequest(context, cardInfo, requestType, new Bundle());
   }

   public ServiceResult sendCardRequestWithParams(Context context, CardInfo cardInfo, String requestType, String params) {
      // String parameters use a separate operation method rather than being wrapped in a Bundle.
      return operation.sendCardRequestWithParams(context, cardInfo, requestType, params);
   }

   public ServiceResult sendCardRequestWithBundle(Context context, CardInfo cardInfo, String requestType, Bundle params) {
      return operation.sendCardRequest(context, cardInfo, requestType, params);
   }

   public ServiceResult startTransaction(Context context, int transactionId, InAppTransData inAppTransData) {
      return operation.startTransaction(context, transactionId, inAppTransData);
   }

   public ServiceResult startInAppTrans(Context context, CardInfo cardInfo, InAppTransData inAppTransData) {
      return operation.startInAppTrans(context, cardInfo, inAppTransData);
   }

   public ServiceResult queryCardInfo(Context context, CardInfo cardInfo, Bundle bundle) {
      // Card info is fetched through handleCardRequest, not through queryCardDetails.
      return operation.handleCardRequest(context, cardInfo, bundle);
   }
}
