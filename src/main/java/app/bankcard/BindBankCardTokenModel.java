/*
 * Adds token and card-list requests to the bind-bank-card base model. requestIssueToken sends a
 * "MIPAY_TOKEN_V2"/"ISSUE" access check through RequestManager, one at a time. startIssueToken
 * fetches the V2 bound-card list on the executor and sends 102 or 103. queryQuickBankCards fetches
 * the "BANKCARD" quick-card list and sends 100 or 101. Both background tasks write into a fresh
 * base-class resultBundle.
 */
package app.bankcard;

import android.os.Bundle;

import com.miui.dalmedor.entity.BindBankCardToken2;
import com.miui.tsmclient.model.ServiceResult;

import network.RequestManager;
import network.ResultCallback;
import response.BaseResponse;
import tsm.request.CheckServiceAccessRequest;

import java.util.ArrayList;
import java.util.List;

public class BindBankCardTokenModel extends BaseBindBankCardModel {
   private CheckServiceAccessRequest tokenRequest;

   @Override
   protected void onDestroy() {
      // The access check is cancelled first; super.onDestroy then releases the session and clears
      // the handler.
      RequestManager.getInstance(this.getContext()).cancel(this.tokenRequest);
      super.onDestroy();
   }

   public void requestIssueToken(ResultCallback<BaseResponse> callback) {
      // Cancels the check kept from the previous call so only the newest one stays enqueued.
      RequestManager.getInstance(this.getContext()).cancel(this.tokenRequest);
      this.tokenRequest = new CheckServiceAccessRequest("MIPAY_TOKEN_V2", "ISSUE", callback);
      RequestManager.getInstance(this.getContext()).enqueue(this.tokenRequest);
   }

   private void handleTokenResult() {
      ServiceResult serviceResult = this.session.queryBindBankCardListV2();
      if (serviceResult.isSuccess()) {
         BindBankCardToken2 token2;
         // A success without data sends an empty BindBankCardToken2, so code 102 always carries a
         // parcelable.
         if (serviceResult.data != null && serviceResult.data.length > 0) {
            token2 = (BindBankCardToken2)serviceResult.data[0];
         } else {
            token2 = new BindBankCardToken2();
         }

         this.resultBundle.putParcelable("new_bind_bank_card_data", token2);
         this.resultBundle.putInt("model_result_code", 0);
         this.sendResult(102, this.resultBundle);
      } else {
         this.resultBundle.putInt("model_result_code", serviceResult.code);
         this.resultBundle.putString("model_result_message", serviceResult.message);
         this.sendResult(103, this.resultBundle);
      }

   }

   public void startIssueToken() {
      this.resultBundle = new Bundle();
      this.execute(() -> handleTokenResult());
   }

   public void queryQuickBankCards() {
      this.resultBundle = new Bundle();
      this.execute(new Runnable() {
         @Override
         public void run() {
            ServiceResult serviceResult = BindBankCardTokenModel.this.session.queryQuickBankCardList("BANKCARD");
            List bankCards;
            // Missing data becomes an empty list, so the size check below never sees null.
            if (serviceResult.data != null && serviceResult.data.length > 0) {
               bankCards = (List)serviceResult.data[0];
            } else {
               bankCards = new ArrayList();
            }

            // An empty list is reported as failure. For example, a call that succeeds but returns
            // 0 cards sends 101 with the successful call's own code and message.
            if (serviceResult.isSuccess() && bankCards.size() > 0) {
               // Copied into an ArrayList because putParcelableArrayList requires one.
               BindBankCardTokenModel.this.resultBundle.putParcelableArrayList("quick_bank_card_datas", new ArrayList(bankCards));
               BindBankCardTokenModel.this.resultBundle.putInt("model_result_code", 0);
               BindBankCardTokenModel.this.sendResult(100, BindBankCardTokenModel.this.resultBundle);
            } else {
               BindBankCardTokenModel.this.resultBundle.putInt("model_result_code", serviceResult.code);
               BindBankCardTokenModel.this.resultBundle.putString("model_result_message", serviceResult.message);
               BindBankCardTokenModel.this.sendResult(101, BindBankCardTokenModel.this.resultBundle);
            }

         }
      });
   }
}
