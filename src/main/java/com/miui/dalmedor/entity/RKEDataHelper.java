/*
 * Decodes a TLV response carrying a vehicle's function id list, files it into the key's RKEData as
 * standard or proprietary functions, and saves the result. A session value of 0x03 marks the list
 * as incomplete. Only when a frame completes the data and a list has changed are the functions
 * merged into the stored card info and queued for upload. The JSON is saved under the same
 * preference key that RKEData.get reads.
 */
package com.miui.dalmedor.entity;

import android.content.Context;

import com.google.gson.Gson;
import com.miui.dalmedor.service.DKFRequestService;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.worker.UploadRKEDataWorker;
import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.exception.InvalidTLVException;
import com.dalmedor.smartcard.exception.TagNotFoundException;
import com.dalmedor.smartcard.tlv.ITLVObject;
import com.dalmedor.smartcard.tlv.ITLVValue;
import com.dalmedor.smartcard.tlv.TLVParser;

import java.util.ArrayList;
import java.util.List;

public class RKEDataHelper {

    private boolean isProprietaryRKEList(List<String> rkeIds) {
        if (rkeIds != null && rkeIds.size() > 0) {
            String id = rkeIds.get(0);
            // Classifies a list by its first id only: a hex value of 0x600 or more marks it
            // proprietary, so "0600" qualifies and "05FF" does not. An empty or null list counts
            // as standard.
            if (Integer.parseInt(id, 16) >= 0x600) {
                return true;
            }
        }

        return false;
    }

    private boolean isUpdate(RKEData rkeData) {
        if (!rkeData.isComplete()) {
            return false;
        }

        return rkeData.isStandardChanged() || rkeData.isProprietaryChanged();
    }

    public RKEData get(Context context, String keyId) {
        return RKEData.get(context, keyId);
    }

    public void update(Context context, byte[] rkeApduResult, RKEData rkeData) throws InvalidTLVException, TagNotFoundException {
        // Parsing and the frame and key lookups run outside the try below, so their exceptions
        // reach the caller.
        ITLVValue outerObjectList = TLVParser.parseTLVValue(ByteArray.wrap(rkeApduResult));

        // frame
        ITLVObject frame = outerObjectList.findTLV(ByteArray.wrap(DKFRequestService.tagFrameAlt));

        // keys
        List<ITLVObject> tlvObjects = frame.getValue().findTLV(ByteArray.wrap((byte) 0x30)).getValue().findTLVList(ByteArray.wrap((byte) 0xA0));

        // 解析出所有的key
        List<String> keyId = new ArrayList<>();
        for (ITLVObject tlv : tlvObjects) {
            // Each 0xA0 entry adds the string form of its 0x80 value as one function id, in frame
            // order.
            keyId.add(tlv.getValue().findTLV(ByteArray.wrap((byte) 0x80)).getValue().toBytes().toString());
        }

        // Session为0x03时表示功能列表尚未接收完整
        boolean isNextFrameData = true;
        try {
            isNextFrameData = ByteArray.equals(outerObjectList.findTLV(ByteArray.wrap(DKFRequestService.tagSessionAlt)).getValue().toBytes(), ByteArray.wrap((byte) 0x03));
            // 如果是标准功能的话，只更新标准功能
            if (isNextFrameData) {
                rkeData.setStandardRKEFunctions(keyId);
            } else {
                // 是私有的话，只更新私有功能
                if (isProprietaryRKEList(keyId)) {
                    rkeData.setProprietaryRKEFunctions(keyId);
                } else {
                    // 所有功能列表更新的时候需要把私有功能列表置空
                    rkeData.setStandardRKEFunctions(keyId);
                    rkeData.setProprietaryRKEFunctions(null);
                }

            }
            // Complete stays false only while the session is 0x03, which keeps isUpdate false for
            // intermediate frames.
            rkeData.setComplete(!isNextFrameData);
            // 如果不存在session，说明已经是最后一帧数据了，直接获取所有的功能列表
        } catch (TagNotFoundException ex) {
            // Without a session tag this frame is the last one. The list is filed by
            // isProprietaryRKEList alone, and the other list is left as it was.
            if (isProprietaryRKEList(keyId)) {
                rkeData.setProprietaryRKEFunctions(keyId);
            } else {
                rkeData.setStandardRKEFunctions(keyId);
            }

            rkeData.setComplete(true);
        }
        Gson gson = new Gson();
        String json = gson.toJson(rkeData);
        // Upload and card merge happen only for a complete list whose standard or proprietary flag
        // reports a change. A flag for a list not set in this call keeps its stored value.
        if (isUpdate(rkeData)) {
            CardInfoManager manager = CardInfoManager.getInstance(context);
            CardInfo cardInfo = manager.getCardInfo(rkeData.getKeyID());
            // 卡信息可能尚不存在，需要做判空处理
            if (cardInfo != null) {
                // The cast requires the stored card for this key to be a CarKeyCardInfo.
                CarKeyCardInfo carInfo = (CarKeyCardInfo) cardInfo;
                carInfo.mergeRKEFunctions(rkeData.getAllRKEFunctions());
                manager.put(carInfo);
            }
            UploadRKEDataWorker.enqueueRkeData(context, rkeData.getKeyID(), json);
        }
        // Saved on every call, including incomplete frames, so the next update continues from this
        // state.
        PreferenceUtils.putString(context, "rke_list_from_vehicle_" + rkeData.getKeyID(), json);
    }
}
