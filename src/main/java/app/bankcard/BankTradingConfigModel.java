/*
 * Fetches group configuration under "BANK_TRADING_RECORD_STATE" through RequestManager. It hands
 * the caller the first BankTradingConfigInfo in the reply, or a default instance when the reply
 * has none. Each query cancels the request held from the previous call before it enqueues a new
 * one, and onDestroy cancels the current one.
 */
package app.bankcard;

import com.miui.tsmclient.entity.BankTradingConfigInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.dalmedor.model.ModelBase;
import com.miui.dalmedor.util.Logger;

import network.RequestManager;
import network.ResultCallback;
import tsm.request.GroupConfigRequest;

import java.util.List;

public class BankTradingConfigModel extends ModelBase {
   private GroupConfigRequest tokenRequest;
   /**
    * This default is reported whenever the server list is empty. The same instance is returned on
    * every such call, so a caller that changes it changes what later callers receive.
    */
   private BankTradingConfigInfo config = new BankTradingConfigInfo();

   @Override
   protected void onDestroy() {
      RequestManager.getInstance(this.getContext()).cancel(this.tokenRequest);
      super.onDestroy();
   }

   public void queryTradingConfig(final ResultCallback<BankTradingConfigInfo> callback) {
      // Cancels the request kept from the previous call before the field is overwritten, so the
      // model holds at most one request.
      RequestManager.getInstance(this.getContext()).cancel(this.tokenRequest);
      this.tokenRequest = new GroupConfigRequest(null, "BANK_TRADING_RECORD_STATE", new ResultCallback<GroupConfigInfo>() {
         @Override
         public void onFailed(int errCode, String message, GroupConfigInfo data) {
            Logger.info("queryBankTradeConfigInfo onFailed");
            Logger.error(message);
            // The failure is passed on with a null payload, not the GroupConfigInfo received.
            callback.onFailed(errCode, message, null);
         }

         @Override
         public void onSuccess(GroupConfigInfo data) {
            Logger.info("queryBankTradeConfigInfo onSuccess");
            List configInfo = data.getInfoList(null, "BANK_TRADING_RECORD_STATE", BankTradingConfigInfo.class);
            // A null or empty list still counts as success and is answered with the default
            // config. For example, an empty reply gives onSuccess(config).
            if (configInfo != null && !configInfo.isEmpty()) {
               Logger.info("queryBankTradeConfigInfo: " + configInfo.get(0));
               callback.onSuccess((BankTradingConfigInfo)configInfo.get(0));
            } else {
               callback.onSuccess(BankTradingConfigModel.this.config);
            }

         }
      });
      RequestManager.getInstance(this.getContext()).enqueue(this.tokenRequest);
   }
}
