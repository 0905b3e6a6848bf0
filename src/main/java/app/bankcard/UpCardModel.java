/*
 * Binds a UnionPay card through enrollment: input items become cardFields, card data is encrypted
 * through UnionPayTsmManager into cipherPan, and putCipherCardInfo sends the hex-decoded cipher to
 * enrollUPBankCard. initUpTsmAddon starts applet preparation. Identity binding, the phone check,
 * the bound-phone lookup and the personal data pull each run as separate requests that report
 * through sendResult with their own codes. The model keeps cipherPan and, for type 2 cards, the
 * token passed to encryptCardInfo, and getCipherAndTokenList returns the two together. onDestroy
 * drops the card data.
 */
package app.bankcard;

import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BankCardInputItemInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.LogUtil;
import com.dalmedor.smartcard.Coder;
import com.unionpay.tsmservice.mi.request.CheckUserPhoneNumberRequestParams;
import com.unionpay.tsmservice.mi.request.EncryptDataRequestParams;
import com.unionpay.tsmservice.mi.result.CheckPhoneNumberResult;
import com.unionpay.tsmservice.mi.result.EncryptDataResult;

import java.util.ArrayList;
import java.util.List;

import app.bankcard2.UnionPayTsmManager;

public class UpCardModel extends BaseBankCardModel {
  /**
   * Set only by encryptCardInfo for card type 2, and returned after cipherPan by
   * getCipherAndTokenList.
   */
  private String token;

  /**
   * Blocks on the enroll call, so it only runs inside execute. If the first data slot of a success
   * is not a BankCardInfo, needEnhance stays false and 21 is reported. needEnhance true reports 23
   * with account_id, and failure reports 22.
   */
  private void handleEnrollResult(Bundle params) {
    ServiceResult result = session.enrollUPBankCard(cardInfo, params);

    if (result.isSuccess()) {
      Object[] data = result.data;

      String accountId = "";
      boolean needEnhance = false;

      if (data != null && data.length > 0
          && (data[0] instanceof BankCardInfo)) {
        // This local variable shadows the cardInfo field for the rest of the block.
        BankCardInfo cardInfo = (BankCardInfo) data[0];

        needEnhance = cardInfo.isNeedEnhance();
        accountId = cardInfo.getAccountId();
      }

      LogUtil.info(String.format("extract data from enroll up card resp, " +
              "needEnhance = %s, accountId = %s",
          needEnhance, accountId));

      if (needEnhance) {
        resultBundle.putString("account_id", accountId);

        sendResult(23, resultBundle);
      } else {
        sendResult(21, resultBundle);
      }
    } else {
      LogUtil.error("enrollUPCard failed! errorCode:" + result.code + ", errorMsg:" + result.message);

      resultBundle.putInt("model_result_code", result.code);
      resultBundle.putString("model_result_message", result.message);

      sendResult(22, resultBundle);
    }
  }

  // Waits before pulling the person data
  private void pullPersonDataBlocking(final Bundle params) {
    // Sleeps 10000 ms, ten seconds, on the calling thread before payApplet. An interrupt replaces
    // the result with ServiceResult(11), which goes through the same check. Success sends code 16;
    // otherwise 9 is reported with the code and message.
    ServiceResult result;

    try {
      Thread.sleep(10000);
      result = session.payApplet(cardInfo, params);
    } catch (InterruptedException e) {
      LogUtil.warn(
          "pullPersonData thread sleep is interrupted before pullPersonData",
          e);
      result = new ServiceResult(11);
    }

    if (result.isSuccess()) {
      sendCode(16);
    } else {
      LogUtil.error("pullPersonData failed! errorCode:" + result.code + ", errorMsg:" + result.message);

      resultBundle.putInt("model_result_code", result.code);
      resultBundle.putString("model_result_message", result.message);

      sendResult(9, resultBundle);
    }
  }

  @Override
  protected void onInitError(Bundle resultBundle) {
    sendResult(20, resultBundle);
  }

  @Override
  protected void onInitSuccess(Bundle resultBundle) {
    sendResult(20, resultBundle);
  }

  /**
   * After the base addon setup, starts applet preparation with a null bundle. The init outcome
   * itself reports 20 through onInitSuccess or onInitError.
   */
  @Override
  public void initUpTsmAddon() {
    super.initUpTsmAddon();

    // 走通用流程
    prepareDefault();
  }

  /**
   * Rebuilds cardFields only when inputItems exists, then sends the name and ID number from the
   * map. Both outcomes report 15.
   */
  public void bindIdentityInfo() {
    if (inputItems != null) {
      buildFieldMap(inputItems);
    }

    final Bundle params = new Bundle();
    params.putString("name", cardFields.get(nameKey));
    params.putString("id_card_no", cardFields.get(idCardKey));

    resultBundle = new Bundle();
    execute(new Runnable() {
      @Override
      public void run() {
        ServiceResult result = session.bindIdentityInfo(cardInfo, params);

        if (result.isSuccess()) {
          resultBundle.putInt("model_result_code", 0);
        } else {
          LogUtil.error("bindIdentityInfo onFail! errorCode:" + result.code + ", errorMsg:"
                  + result.message);

          resultBundle.putInt("model_result_code", result.code);
          resultBundle.putString("model_result_message", result.message);
        }
        sendResult(15, resultBundle);
      }
    });
  }

  /**
   * The argument is sent as the phone number. An empty value reports 12 with -1 without calling
   * the service, and a non-null result adds its verifyStatus.
   */
  public void checkUserPhoneNumber(String mipayCode) {
    if (!TextUtils.isEmpty(mipayCode)) {
      CheckUserPhoneNumberRequestParams params = new CheckUserPhoneNumberRequestParams();

      params.setPhoneNumber(mipayCode);

      resultBundle = new Bundle();

      UnionPayTsmManager.getInstance(getContext()).checkUserPhoneNumber(params,
          new UnionPayTsmManager.ResultCallback() {
            @Override
            public void onError(String errorCode, String errorDesc) {
              resultBundle.putInt("model_result_code", -1);
              sendResult(12, resultBundle);
            }

            @Override
            public void onResult(Bundle data) {
              CheckPhoneNumberResult result = data.getParcelable("result");

              if (result == null) {
                resultBundle.putInt("model_result_code", -1);
              } else {
                resultBundle.putInt("model_result_code", 0);
                resultBundle.putInt("verifyStatus", result.getVerifyStatus());
              }
              sendResult(12, resultBundle);
            }
          });
    } else {
      LogUtil.error("when check user phone number is null");

      resultBundle.putInt("model_result_code", -1);
      sendResult(12, resultBundle);
    }
  }

  /**
   * Only channel 1 is handled. Encrypts a single pan|phone entry; card type 2 also keeps the token
   * argument, while other types leave any earlier token as it was.
   */
  public void encryptCardInfo(String token) {
    if (cardInfo.mIssuerChannel == 1) {
      if (inputItems != null) {
        buildFieldMap(inputItems);
      }

      EncryptDataRequestParams params = new EncryptDataRequestParams();

      List<String> data = new ArrayList<String>();

      data.add(cardInfo.mBankCardPan + "|" + cardFields.get(phoneKey));
      if (cardInfo.mBankCardType == 2) {
        this.token = token;
      }

      params.setData(data);

      resultBundle = new Bundle();

      UnionPayTsmManager.getInstance(getContext()).encryptData(params, new UnionPayTsmManager.ResultCallback() {
        @Override
        public void onError(String errorCode, String errorDesc) {
          resultBundle.putInt("model_result_code", -1);
          resultBundle.putString("model_result_message", errorCode + ", " + errorDesc);
          sendResult(14, resultBundle);
        }

        @Override
        public void onResult(Bundle data) {
          EncryptDataResult result = data.getParcelable("result");
          if (result == null) {
            resultBundle.putInt("model_result_code", -1);
            sendResult(14, resultBundle);
          } else {
            List<String> pans = result.getEncryptData();
            // Exactly one cipher entry is accepted: it becomes cipherPan and reports 17. Zero or
            // several entries report 14, the same as a missing result.
            if (pans.size() == 1) {
              cipherPan = pans.get(0);

              resultBundle.putInt("model_result_code", 0);

              sendResult(17, resultBundle);
            } else {
              resultBundle.putInt("model_result_code", -1);
              sendResult(14, resultBundle);
            }
          }
        }
      });
    }
  }

  /**
   * cipherPan must already hold a hex string from an encryption. It is decoded to bytes and added
   * to the caller's bundle, which then goes to enrollment inside execute.
   */
  public void putCipherCardInfo(Bundle params) {
    params.putByteArray("cipher_card_info",
        Coder.hexStringToBytes(cipherPan));

    resultBundle = new Bundle();

    execute(() -> handleEnrollResult(params));
  }

  // 绑卡手机号
  public void getBindCardPhoneNumber() {
    resultBundle = new Bundle();
    execute(new Runnable() {
      @Override
      public void run() {
        // Success also needs a non-empty contact number; then phone_number and fake_pan report 18.
        // Otherwise the result code and message report 19.
        ServiceResult result = session.queryCardDetail(cardInfo);
        TsmRpcModels.UpCardMoreInfoResponse moreInfo = (TsmRpcModels.UpCardMoreInfoResponse) result.data[0];
        if (result.isSuccess() && !TextUtils.isEmpty(moreInfo.getContactNumber())) {
          resultBundle.putString("phone_number", moreInfo.getContactNumber());
          resultBundle.putString("fake_pan", moreInfo.getFakePan());

          sendResult(18, resultBundle);
        } else {
          LogUtil.error("getBindCardPhoneNumber failed! errorCode:" + result.code + ", errorMsg:" +
                  result.message);
          resultBundle.putInt("model_result_code", result.code);
          resultBundle.putString("model_result_message", result.message);

          sendResult(19, resultBundle);
        }
      }
    });
  }

  /**
   * Returns up to two entries, cipherPan before token, and skips either one when it is null or
   * empty.
   */
  public List<String> getCipherAndTokenList() {
    List<String> cards = new ArrayList<String>();

    if (!TextUtils.isEmpty(cipherPan)) {
      cards.add(cipherPan);
    }

    if (!TextUtils.isEmpty(token)) {
      cards.add(token);
    }

    return cards;
  }

  /**
   * Returns the model's own list, so items a caller adds are what buildFieldMap reads next.
   */
  public List<BankCardInputItemInfo> getInputItems() {
    return inputItems;
  }

  /**
   * Builds pan|phone|type|idCard|name and puts a zero before every phone type except 99: type 1
   * gives 01, 12 gives 012, and 99 stays 99. Type 2 cards add a second entry holding the expiry.
   */
  public List<String> buildCardParams(int phoneType) {
    List<String> cards = new ArrayList<String>();

    if (cardInfo.mIssuerChannel == 1) {
      if (inputItems != null) {
        buildFieldMap(inputItems);
      }

      StringBuilder sb = new StringBuilder()
          .append(cardInfo.mBankCardPan)
          .append("|")
          .append(cardFields.get(phoneKey))
          .append("|")
          .append(phoneType != 99 ? "0" : "").append(phoneType)
          .append("|")
          .append(cardFields.get(idCardKey))
          .append("|")
          .append(cardFields.get(nameKey));

      cards.add(sb.toString());

      if (cardInfo.mBankCardType == 2) {
        String valid = cardFields.get(validKey);

        // valid is read as MMYY: 0425 gives month 04 and year 25, so the added entry is 2504.
        String month = valid.substring(0, 2);
        String year = valid.substring(2);

        // 月、年需要调反
        String result = year + month;

        cards.add(result);
      }
    }

    return cards;
  }

  /**
   * Hands the ten-second blocking pull to execute instead of running it on the caller's thread.
   */
  public void pullPersonDataAsync(final Bundle params) {
    execute(() -> pullPersonDataBlocking(params));
  }

  /**
   * Clears the mapped card input and the cipher after the base teardown.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    cardFields = null;
    cipherPan = null;
  }
}
