/*
 * Requests tokens for a single bank card through the batch token call. startBatchApply gives each
 * run a fresh Bundle and runs handleBatchApply on the executor. That method builds the parameters,
 * calls session.queryBatchApplyToken and sends 30 on success or 31 on failure. requestApplyToken
 * separately issues a GroupConfigRequest, keeping at most one, and onDestroy cancels it.
 */
package app.bankcard;

import android.os.Bundle;

import com.miui.tsmclient.entity.ApplyTokenCollection;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ErrorInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.tsmclient.entity.RiskInfo;
import com.miui.dalmedor.model.ModelBase;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.AppEnvironment;

import network.RequestManager;
import network.ResultCallback;
import tsm.request.GroupConfigRequest;

import java.util.ArrayList;
import java.util.List;

public class BatchApplyModel extends ModelBase {
   private GroupConfigRequest tokenRequest;
   private DalmeDorServiceManager session;
   private Bundle resultBundle;

   private void handleBatchApply(BankCardInfo cardInfo, TsmRpcModels.CardNumSource source) {
      // The batch API takes a list of reference ids, but here it holds only this card's id. The
      // list is copied into an ArrayList because putStringArrayList requires one.
      List<String> refIds = new ArrayList();
      refIds.add(cardInfo.mVCReferenceId);
      Bundle params = new Bundle();
      params.putStringArrayList("spanRefIds", new ArrayList(refIds));
      // Token type "00" is used when a user is logged in, and "01" otherwise.
      if (AppEnvironment.isLoggedIn()) {
         params.putString("tokenType", "00");
      } else {
         params.putString("tokenType", "01");
      }

      params.putParcelable("risk_info", RiskInfo.getRiskInfo(source));
      ServiceResult result = this.session.queryBatchApplyToken(params);
      if (result.isSuccess()) {
         ApplyTokenCollection applyTokenCollection = null;
         // A success with no data still sends 30, with a null "batchApplyToken" parcelable.
         if (result.data != null && result.data.length > 0) {
            applyTokenCollection = (ApplyTokenCollection)result.data[0];
         }

         this.resultBundle.putParcelable("batchApplyToken", applyTokenCollection);
         this.resultBundle.putInt("model_result_code", 0);
         this.sendResult(30, this.resultBundle);
      } else {
         this.resultBundle.putInt("model_result_code", result.code);
         this.resultBundle.putString("model_result_message", result.message);
         // On failure, data[0] is read as the ErrorInfo and sent with the code and message, so
         // receivers of 31 get all three.
         this.resultBundle.putParcelable("model_result_error_info", (ErrorInfo)result.data[0]);
         this.sendResult(31, this.resultBundle);
      }

   }

   @Override
   protected void init() {
      super.init();
      this.session = new DalmeDorServiceManager(this.getContext());
   }

   @Override
   protected void onDestroy() {
      // The field is cleared after cancelling, so a later onDestroy skips the cancel.
      if (this.tokenRequest != null) {
         RequestManager.getInstance(this.getContext()).cancel(this.tokenRequest);
         this.tokenRequest = null;
      }

      super.onDestroy();
   }

   public void startBatchApply(BankCardInfo cardInfo, TsmRpcModels.CardNumSource source) {
      this.resultBundle = new Bundle();
      this.execute(() -> handleBatchApply(cardInfo, source));
   }

   public void requestApplyToken(CardInfo seInfo, String source, ResultCallback<GroupConfigInfo> callback) {
      // The caller's callback goes straight into the request, so this model never sees the
      // response itself.
      RequestManager.getInstance(this.getContext()).cancel(this.tokenRequest);
      this.tokenRequest = new GroupConfigRequest(seInfo, source, callback);
      RequestManager.getInstance(this.getContext()).enqueue(this.tokenRequest);
   }
}
