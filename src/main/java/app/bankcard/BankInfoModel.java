/*
 * Loads the one-key bank list through DalmeDorServiceManager on ModelBase's executor and reports
 * it with sendResult. Success sends 14 with the parsed response; failure sends 15 with the code
 * and message. The session is created in init and released in onDestroy, so requestBankInfo has to
 * be called between the two.
 */
package app.bankcard;

import android.os.Bundle;

import com.miui.tsmclient.entity.BankInfoResponse;
import com.miui.dalmedor.model.ModelBase;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import com.miui.tsmclient.model.ServiceResult;

public class BankInfoModel extends ModelBase {
   protected DalmeDorServiceManager session;
   private Bundle resultBundle;

   private void handleBankInfoResult() {
      ServiceResult result = this.session.queryBankListOfOneKey();
      BankInfoResponse bankInfoResponse;
      // When the result has no data, an empty BankInfoResponse stands in, so a success always
      // carries a "bankCardData" parcelable.
      if (result.data != null && result.data.length > 0) {
         bankInfoResponse = (BankInfoResponse)result.data[0];
      } else {
         bankInfoResponse = new BankInfoResponse();
      }

      if (result.isSuccess()) {
         this.resultBundle.putParcelable("bankCardData", bankInfoResponse);
         this.resultBundle.putInt("model_result_code", 0);
         this.sendResult(14, this.resultBundle);
      } else {
         this.resultBundle.putInt("model_result_code", result.code);
         this.resultBundle.putString("model_result_message", result.message);
         this.sendResult(15, this.resultBundle);
      }

   }

   @Override
   protected void init() {
      super.init();
      this.session = new DalmeDorServiceManager(this.getContext());
   }

   @Override
   protected void onDestroy() {
      this.session.release();
      super.onDestroy();
   }

   public void requestBankInfo() {
      // Each request gets a fresh Bundle, so keys written by an earlier request never appear in
      // this one's result.
      this.resultBundle = new Bundle();
      this.execute(() -> handleBankInfoResult());
   }
}
