/*
 * Runs bank-card requests for the recharge model. Deletion runs at once through CardInfoManager.
 * Queries and updates are handed to ServiceManager2's executor, and each ServiceResult is then
 * passed to the caller's BulletinCallback through postResult.
 */
package app.bankcard;

import android.content.Context;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.model.BaseRechargeModel;
import com.miui.tsmclient.model.ServiceManager2;
import com.miui.tsmclient.model.ServiceResult;

import callback.BulletinCallback;

public class BankCardManager extends BaseRechargeModel {
   public BankCardManager(Context context) {
      super(context);
   }

   /**
    * Deletes synchronously on the calling thread and returns only the result code. The message and
    * data of the result are dropped.
    */
   public int deleteBankCards2(Context context) {
      ServiceResult serviceResult = CardInfoManager.getInstance(context).deleteBankCards();
      return serviceResult.code;
   }

   public void queryBankCards(final Context context, final BulletinCallback bulletinCallback) {
      ServiceManager2.getInstance().execute(new Runnable() {
         @Override
         public void run() {
            // Finds the handler registered for the card type of a new BankCardInfo and casts it to
            // BankCardService, so a handler of any other class makes the cast throw
            // ClassCastException. The handler lookup uses the model's own context, while the
            // server query uses the context passed in.
            ServiceResult serviceResult = ((BankCardService)ServiceManager2.getInstance().getCardHandler(BankCardManager.this.context, (new BankCardInfo()).mCardType)).queryCardsFromServer(context);
            ServiceManager2.getInstance().postResult(serviceResult, bulletinCallback);
         }
      });
   }

   public void updateBankCards(final Context context, final BankCardInfo cardInfo, final BulletinCallback bulletinCallback) {
      ServiceManager2.getInstance().execute(new Runnable() {
         @Override
         public void run() {
            ServiceResult serviceResult = CardInfoManager.getInstance(context).updateCards(cardInfo);
            ServiceManager2.getInstance().postResult(serviceResult, bulletinCallback);
         }
      });
   }
}
