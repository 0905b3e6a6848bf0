/*
 * Base for the bind-bank-card models. init creates the service session and a Handler, and
 * onDestroy releases the session and drops pending Handler work. initUpTsmAddon starts
 * UnionPayTsmManager and turns its outcome into a result Bundle. It then calls the onInitSuccess
 * or onInitError hooks, which do nothing here until a subclass overrides them. Subclasses share
 * the session, resultBundle, handler and cardInfo fields.
 */
package app.bankcard;

import android.os.Bundle;
import android.os.Handler;

import app.bankcard2.UnionPayTsmManager;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.model.ModelBase;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;

public abstract class BaseBindBankCardModel extends ModelBase {
   protected BankCardInfo cardInfo;
   protected DalmeDorServiceManager session;
   protected Bundle resultBundle;
   /**
    * Created with the no-argument constructor, so it posts to the Looper of the thread that ran
    * init. onDestroy clears all its callbacks and messages by passing a null token.
    */
   protected Handler handler;

   @Override
   protected void init() {
      super.init();
      this.session = new DalmeDorServiceManager(this.getContext());
      this.handler = new Handler();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      this.session.release();
      this.handler.removeCallbacksAndMessages(null);
   }

   public void initUpTsmAddon() {
      // The callbacks below write to this field at the time they fire. If a subclass replaces
      // resultBundle before then, the init result lands in the replacement bundle.
      this.resultBundle = new Bundle();
      UnionPayTsmManager.getInstance(this.getContext()).postInit(new UnionPayTsmManager.InitCallback() {
         @Override
         public void onInitSuccess() {
            Logger.debug("BaseBindBankCardModel UPTsmAddon onInitSuccess");
            // Init success is reported as 1 and failure as -1. The subclasses' own results use 0
            // for success.
            BaseBindBankCardModel.this.resultBundle.putInt("model_result_code", 1);
            BaseBindBankCardModel.this.onInitSuccess(BaseBindBankCardModel.this.resultBundle);
            // The flag is written only after the hook has run, and only on success. Nothing here
            // clears it.
            PreferenceUtils.putBoolean(BaseBindBankCardModel.this.getContext(), "key_up_inited", true);
         }

         @Override
         public void onInitError(String errorCode, String errorMsg) {
            Logger.debug("BaseBindBankCardModel UPTsmAddon onInitError errorCode:" + errorCode + " errorMsg:" + errorMsg);
            BaseBindBankCardModel.this.resultBundle.putInt("model_result_code", -1);
            BaseBindBankCardModel.this.resultBundle.putString("model_result_message", errorMsg);
            BaseBindBankCardModel.this.onInitError(BaseBindBankCardModel.this.resultBundle);
         }
      });
   }

   /**
    * Hooks with empty bodies; subclasses override them to react to the UnionPay init outcome.
    */
   protected void onInitError(Bundle resultBundle) {
   }

   protected void onInitSuccess(Bundle resultBundle) {
   }

   public void releaseUpTsmAddon() {
      Logger.debug("BaseBindBankCardModel UPTsmAddon releaseUpTsmAddon");
      // Releases the shared UnionPayTsmManager service. onDestroy does not call this, so owners
      // must call it themselves.
      UnionPayTsmManager.getInstance(this.getContext()).releaseService();
   }

   public void setCardInfo(BankCardInfo cardInfo) {
      this.cardInfo = cardInfo;
   }
}
