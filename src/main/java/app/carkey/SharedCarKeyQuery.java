/*
 * Fetches the keys shared from a car key and that key's share invitations, and merges them into
 * one list. querySharedKeys submits a list request. When the reply holds an encrypted share key,
 * it wraps the key in a TLV and passes it to EvreZaClient.processData, then blocks on a latch
 * until the callback answers. It uses the decoded value in a second request that returns the
 * shared keys. queryMergedSharedList adds the invitation list in front on success. Request objects
 * are kept in fields so that onDestroy can cancel them, and the two public queries are
 * synchronized on this instance.
 */
package app.carkey;

import android.text.TextUtils;

import carkey.TlvUtils;

import com.miui.dalmedor.evreza.ccc.api.EvreZaClient;
import com.miui.dalmedor.evreza.ccc.api.EvreZaException;
import com.miui.dalmedor.evreza.ccc.api.ResultCallback;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.model.ModelBase;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.Logger;
import com.dalmedor.smartcard.Coder;

import network.RequestManager;

import app.net.response.CarKeyListResponse;

import tsm.request.CarKeyShareListRequest;
import tsm.request.SharedCarKeyListRequest;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SharedCarKeyQuery extends ModelBase {
    /**
     * Set in init, and every request in this class is submitted through it.
     */
    private RequestManager evreZaClient;
    /**
     * Each of these fields holds the latest request of its kind so that onDestroy can cancel it;
     * each new query overwrites them.
     */
    private SharedCarKeyListRequest shareKeyTask;
    private SharedCarKeyListRequest sharedKeyTask;
    private CarKeyShareListRequest shareListTask;

    private ServiceResult queryShareList(CarKeyCardInfo aCarKeyCard, String aQueryType) throws IOException {
        ServiceResult shareListResult = new ServiceResult();
        // The share-list request is sent only when the checked package's version code is at least
        // 221; a lower version gives success with an empty list, so merging still works.
        if (DeviceUtils.getVersionCode(getContext(), "com.xiaomi.evreza") >= 221) {
            String shareListType;
            // Only the query type ALL asks for all invitations; every other value, including null,
            // asks for LOCAL_WEARABLE_SHARE.
            if (TextUtils.equals(aQueryType, "ALL")) {
                shareListType = "ALL";
            } else {
                shareListType = "LOCAL_WEARABLE_SHARE";
            }
            this.shareListTask = new CarKeyShareListRequest(aCarKeyCard, shareListType, null);
            CarKeyShareListRequest shareListRequest = this.shareListTask;
            CarKeyListResponse shareListResponse = this.evreZaClient.submit(shareListRequest).getResponse();
            if (this.shareListTask.isSuccess()) {
                shareListResult.code = 0;
                shareListResult.setData(shareListResponse.getShareInvitations());
            } else {
                // No response gives code 3 and an empty message; otherwise the server's code and
                // description are used.
                shareListResult.code = shareListResponse == null ? 3 : shareListResponse.getErrorCode();
                shareListResult.message = shareListResponse == null ? "" : shareListResponse.getErrorDesc();
            }
        } else {
            shareListResult.code = 0;
            shareListResult.setData(Collections.emptyList());
        }
        return shareListResult;
    }

    private ServiceResult querySharedKey(CarKeyCardInfo aCarKeyCard, CarKeyListResponse aShareListResponse, String aRootDidKey, String aShareKeyType, String aReturnEncryptedSharedCarKey) throws IOException {
        ServiceResult result = new ServiceResult();
        // Sends the encrypted share key from the first reply together with the decoded root value,
        // so this request follows a successful processData.
        this.sharedKeyTask = new SharedCarKeyListRequest(aCarKeyCard, aShareListResponse.getEncryptedShareKey(), aRootDidKey, aShareKeyType, aReturnEncryptedSharedCarKey, null);
        SharedCarKeyListRequest request = this.sharedKeyTask;
        CarKeyListResponse listResponse = this.evreZaClient.submit(request).getResponse();
        if (this.sharedKeyTask.isSuccess()) {
            result.code = 0;
            result.setData(listResponse.getSharedKeys());
        } else {
            result.code = listResponse == null ? 3 : listResponse.getErrorCode();
            result.message = listResponse == null ? "" : listResponse.getErrorDesc();
        }
        return result;
    }

    @Override 
    protected void init() {
        super.init();
        this.evreZaClient = RequestManager.getInstance(getContext());
    }

    @Override 
    protected void onDestroy() {
        super.onDestroy();
        // The null checks skip request kinds that this instance never issued.
        if (this.shareKeyTask != null) {
            this.evreZaClient.cancel(this.shareKeyTask);
        }
        if (this.sharedKeyTask != null) {
            this.evreZaClient.cancel(this.sharedKeyTask);
        }
        if (this.shareListTask != null) {
            this.evreZaClient.cancel(this.shareListTask);
        }
    }

    public synchronized ServiceResult queryMergedSharedList(CarKeyCardInfo aCarKeyCard, String aQueryType, String aReturnEncryptedSharedCarKey) throws IOException {
        ServiceResult shareKeyResult;
        ServiceResult mergedResult = new ServiceResult();
        // Shared keys are queried first, and a failure there returns without requesting the share
        // list.
        ServiceResult sharedResult = querySharedKeys(aCarKeyCard, aQueryType, aReturnEncryptedSharedCarKey);
        if (sharedResult.isSuccess()) {
            shareKeyResult = queryShareList(aCarKeyCard, aQueryType);
            // The merged code follows the share-list result, so a failed share list fails the
            // whole call even after shared keys were found.
            mergedResult.code = shareKeyResult.code;
            if (shareKeyResult.isSuccess()) {
                // Invitations are inserted at index 0 and come first; for example, 2 invitations
                // and 3 shared keys give 5 entries, with the invitations at 0 and 1.
                List mergedList = new ArrayList((List) sharedResult.data[0]);
                mergedList.addAll(0, (List) shareKeyResult.data[0]);
                mergedResult.setData(mergedList);
            } else {
                mergedResult.message = shareKeyResult.message;
            }
        } else {
            mergedResult.code = sharedResult.code;
            mergedResult.message = sharedResult.message;
        }
        Logger.info("query shared car list, code " + mergedResult.code);
        return mergedResult;
    }

    public synchronized ServiceResult querySharedKeys(final CarKeyCardInfo aCarKeyCard, String aQueryType, final String aReturnEncryptedSharedCarKey) throws IOException {
        this.shareKeyTask = new SharedCarKeyListRequest(aCarKeyCard, aQueryType, null);
        // The same query type is later passed to querySharedKey as the share key type.
        CarKeyListResponse listRsp = this.evreZaClient.submit(this.shareKeyTask).getResponse();
        ServiceResult result = new ServiceResult();
        if (this.shareKeyTask.isSuccess()) {
            // The shared and shareable key counts are written onto the caller's card before any
            // decoding, so they are set even if later steps fail.
            aCarKeyCard.setSharedKeys(listRsp.getSharedKeyNumber());
            aCarKeyCard.setShareableKeys(listRsp.getShareableKeyNumber());
            if (listRsp.hasEncryptedShareKey()) {
                // The reply's data string is turned into bytes with the platform default charset.
                byte[] encryptedShareKeyBytes = listRsp.getData().getBytes();
                byte[] rootDid = new byte[]{-65, 77};
                // The latch, with a count of 1, holds this thread until onResult or onError counts
                // it down; every path through both callbacks counts down once.
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                // Wrap the data as a TLV and hand it to the digital key service; wait for its answer
                EvreZaClient.getInstance(getContext()).processData(8450, TlvUtils.concat3(rootDid, TlvUtils.encodeLength(encryptedShareKeyBytes.length), encryptedShareKeyBytes), new ResultCallback<byte[]>() {
                    @Override
                    public void onResult(byte[] aResponse) {
                        if (aResponse == null) {
                            // A null response gives code 21128, and an empty node list or an empty
                            // first value gives -1.
                            result.code = 21128;
                        } else {
                            TlvUtils.TlvParser parser = new TlvUtils.TlvParser();
                            parser.parse(aResponse);
                            List tlvNodeList = parser.getNodes();
                            if (CollectionUtils.isListEmpty(tlvNodeList)) {
                                result.code = -1;
                            } else {
                                // Only the first TLV node is used; its value, read with the
                                // default charset, becomes the root value for querySharedKey.
                                byte[] content = ((TlvUtils.TlvNode) tlvNodeList.get(0)).getValue();
                                if (content == null || content.length == 0) {
                                    result.code = -1;
                                } else {
                                    String unencryptedSharedKey = new String(content, Charset.defaultCharset());
                                    Logger.verbose("shared car unencrypted sharedCarKeyResponse, tag: " + Coder.bytesToHexString(((TlvUtils.TlvNode) tlvNodeList.get(0)).getTag()));
                                    result.code = 0;
                                    result.setData(unencryptedSharedKey);
                                }
                            }
                        }
                        countDownLatch.countDown();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        result.code = -1;
                        // Errors that are not EvreZaException keep -1; otherwise the service's
                        // own error code is used.
                        if (throwable instanceof EvreZaException) {
                            result.code = ((EvreZaException) throwable).getErrorCode();
                        }
                        countDownLatch.countDown();
                    }
                });
                try {
                    // await has no timeout, so this thread waits as long as the service takes to
                    // call back.
                    countDownLatch.await();
                    if (result.isSuccess()) {
                        // data[0] is the string set in onResult; on success the data is replaced
                        // with the second request's shared-key data.
                        ServiceResult rstResult = querySharedKey(aCarKeyCard, listRsp, (String) result.data[0], aQueryType, aReturnEncryptedSharedCarKey);
                        result.code = rstResult.code;
                        result.message = rstResult.message;
                        if (rstResult.isSuccess()) {
                            result.setData(rstResult.data[0]);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interruption while waiting gives code 11.
                    result.code = 11;
                }
            } else {
                // Without an encrypted share key, the shared keys come straight from the first
                // reply.
                result.code = 0;
                result.setData(listRsp.getSharedKeys());
            }
        } else {
            // A missing response gives code 3 and an empty message; otherwise the server's code
            // and description are used.
            result.code = listRsp == null ? 3 : listRsp.getErrorCode();
            result.message = listRsp == null ? "" : listRsp.getErrorDesc();
        }
        return result;
    }
}
