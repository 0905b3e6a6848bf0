/*
 * Updates one car key's configuration in four blocking steps driven by updateKeyConfiguration:
 * fetch the encrypted configuration from the server, hand it to EvreZaClient as a tagged JSON
 * payload, upload the decrypted JSON it returns together with the configuration timestamp, then
 * clear the card's notification time. The calling thread is held on a CountDownLatch while
 * EvreZaClient works, so every step runs in sequence on that thread. init must run before any
 * request, because every request and onDestroy's cancellation go through the RequestManager it
 * sets.
 */
package app.carkey;

import carkey.TlvUtils;

import android.content.Context;

import app.net.response.CarKeyListResponse;

import com.miui.dalmedor.evreza.ccc.api.EvreZaClient;
import com.miui.dalmedor.evreza.ccc.api.ResultCallback;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.model.ModelBase;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.service.DKFRequestService;
import com.miui.dalmedor.util.LogUtil;
import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.exception.InvalidTLVException;
import com.dalmedor.smartcard.exception.TagNotFoundException;
import com.dalmedor.smartcard.tlv.TLVParser;

import response.BaseResponse;

import network.RequestManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import tsm.request.GetEncryptedConfigRequest;
import tsm.request.UnencryptedConfigRequest;

/**
 * 查询并更新车钥匙配置
 */
public class CarKeyConfigTask extends ModelBase {
    /**
     * Each call builds its own requests; the fields keep the latest ones so that onDestroy can
     * cancel them.
     */
    private RequestManager requestManager;

    private GetEncryptedConfigRequest detailRequest;
    private UnencryptedConfigRequest configRequest;

    @Override
    protected void init() {
        // Every request in this class, and the cancellation in onDestroy, goes through this
        // RequestManager, so the other methods rely on init having run.
        requestManager = RequestManager.getInstance(getContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each field stays null until its request has been built, so a task destroyed before
        // either step has nothing to cancel.
        if (detailRequest != null) {
            requestManager.cancel(detailRequest);
        }
        if (configRequest != null) {
            requestManager.cancel(configRequest);
        }
    }

    /**
     * 获取车钥匙详情
     *
     * @param evreZaId 车钥匙 id
     * @return 车钥匙详情
     */
    private CarKeyListResponse.EncryptedShareKey getCarKeyDetail(String evreZaId)
            throws IOException {
        try {
            // The request is stored before it executes so that onDestroy can cancel it while it is
            // in flight.
            detailRequest = new GetEncryptedConfigRequest(evreZaId);
            GetEncryptedConfigRequest.EncryptedConfigResponse response
                    = requestManager.execute(detailRequest)
                    .getResult();
            // An unsuccessful request yields null rather than an exception, and
            // updateKeyConfiguration turns null into code 2, the same code it uses for an
            // IOException.
            return detailRequest.isSuccess() ? response.getConfig() : null;
        } catch (IOException e) {
            LogUtil.error("IOException when get car key detail, ", e);
            // The exception is rethrown after logging so that updateKeyConfiguration can map it to
            // code 2.
            throw e;
        }
    }

    /**
     * 调用 CCC 接口发送 config service 响应
     *
     * @param context            上下文
     * @param evreZaId       车钥匙 id
     * @param encryptedShareKey  接口返回的数据
     * @return 处理结果
     */
    private ServiceResult sendKeyConfiguration(
            Context context, String evreZaId, CarKeyListResponse.EncryptedShareKey encryptedShareKey)
            throws IOException {
        ServiceResult result = new ServiceResult();

        // 创建 json payload 并加上前缀
        encryptedShareKey.getEncryptedData().setKeyId(evreZaId);
        // The key id is written into the encrypted data before serialising, so the JSON carries
        // the requested id. The bytes use the platform default charset, which matches the decoding
        // of the reply below. The payload is the tag, then the encoded length of the JSON, then
        // the JSON bytes.
        byte[] request = encryptedShareKey.getEncryptedDataJson().getBytes();
        byte[] payload = TlvUtils.concat3(DKFRequestService.jsonPayloadTag,
                TlvUtils.encodeLength(request.length), request);

        // 调用 CCC 接口处理数据
        CountDownLatch latch = new CountDownLatch(1);
        // The callback fills the shared result and counts the latch down on both of its paths, so
        // the await below returns only after onResult or onError has run.
        EvreZaClient.getInstance(context)
                .processData(8458, payload, new ResultCallback<byte[]>() {
                    @Override
                    public void onResult(byte[] data) {
                        if (data == null) {
                            result.code = 20004;
                        } else {
                            try {
                                // The reply is read as an outer TLV whose value holds a nested TLV
                                // under the same tag as the request, and the JSON comes from that
                                // nested value.
                                byte[] cccResponse = TLVParser.parse(ByteArray.wrap(data)).getValue()
                                        .findTLV(ByteArray.wrap(DKFRequestService.jsonPayloadTag))
                                        .getValue().toBytes().toBytes();
                                String s = new String(cccResponse, Charset.defaultCharset());
                                JSONObject jsonObject = new JSONObject(s);
                                // optInt returns 0 when errorCode is absent, so a reply without
                                // that field counts as success.
                                if (jsonObject.optInt("errorCode") == 0) {
                                    // CCC 接口成功
                                    result.code = 0;
                                    // The reply JSON becomes data[0], which uploadKeyConfiguration
                                    // later casts back to a String.
                                    result.setData(s);
                                } else {
                                    result.code = 23001;
                                }
                            } catch (TagNotFoundException | InvalidTLVException | JSONException e) {
                                // A missing tag, malformed TLV or unparsable JSON gets the same
                                // code 23001 as a non-zero errorCode.
                                result.code = 23001;
                            }
                        }
                        latch.countDown();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        LogUtil.error("remoteException when calling putData when updating key configuration,",
                                throwable);
                        result.code = 23001;
                        latch.countDown();
                    }
                });
        try {
            // There is no timeout here, so the calling thread waits until one of the callbacks
            // counts the latch down.
            latch.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the IOException makes updateKeyConfiguration
            // report code 2.
            Thread.currentThread().interrupt();
            throw new IOException();
        }
        return result;
    }

    /**
     * 清除车钥匙详情里面的通知时间
     *
     * @param evreZaId 车钥匙 id
     */
    private void updateCardNotificationTime(String evreZaId) {
        CardInfoManager manager = CardInfoManager.getInstance(getContext());
        CardInfo cardInfo = manager.getCardInfo(evreZaId);
        // Only a stored CarKeyCardInfo is touched, so a missing card or a card of another type
        // changes nothing. Setting the time to 0 takes effect only through put.
        if (cardInfo instanceof CarKeyCardInfo) {
            CarKeyCardInfo carKeyCardInfo = (CarKeyCardInfo) cardInfo;
            carKeyCardInfo.setKeyConfigurationNotificationTime(0L);
            manager.put(carKeyCardInfo);
        }
    }

    /**
     * 上传车钥匙配置到服务器
     *
     * @param evreZaId    钥匙 id
     * @param configTimestamp 时间戳
     * @param result          为 {@link EvreZaClient} 返回的结果
     */
    private boolean uploadKeyConfiguration(String evreZaId, long configTimestamp, ServiceResult result)
            throws IOException {
        // Without a successful CCC result no request is sent and false is returned.
        if (result.isSuccess()) {
            try {
                // data[0] is the reply JSON string stored by sendKeyConfiguration.
                String config = (String) result.data[0];
                configRequest = new UnencryptedConfigRequest(evreZaId, configTimestamp, config);
                BaseResponse response = requestManager.execute(configRequest).getResult();
                return response.isSuccess();
            } catch (IOException e) {
                LogUtil.error("IOException when upload key configuration", e);
                throw e;
            }
        }
        return false;
    }

    /**
     * 更新车钥匙配置
     *
     * @return {@code 0} 或错误信息
     */
    public ServiceResult updateKeyConfiguration(String evreZaId) {
        ServiceResult result = new ServiceResult();
        try {
            // 1. 查询钥匙详情
            CarKeyListResponse.EncryptedShareKey detail = getCarKeyDetail(evreZaId);
            // A null detail means the server request was not successful, and it is reported as
            // code 2.
            if (detail == null) {
                result.code = 2;
                return result;
            }

            // 2. 解析并调用 CCC 接口
            result = sendKeyConfiguration(getContext(), evreZaId, detail);
            // A failed CCC step is returned unchanged, with code 20004 or 23001.
            if (!result.isSuccess()) {
                return result;
            }

            // 3. 上传配置到服务器
            if (uploadKeyConfiguration(evreZaId, detail.getModifiedTimestamp(), result)) {
                // 4. 删除车钥匙详情里面的通知状态
                updateCardNotificationTime(evreZaId);

                // Success replaces the reply JSON in data with the configuration timestamp. The
                // notification time is cleared only after the upload has succeeded.
                result.code = 0;
                result.setData(detail.getModifiedTimestamp());  // 返回配置时间戳
            } else {
                // The CCC step succeeded but the upload did not, so code 23001 is returned.
                result.code = 23001;
            }
        } catch (IOException e) {
            // An IOException from any step, including an interrupted wait, ends up as code 2.
            result.code = 2;
        }
        return result;
    }
}
