/*
 * Queries the car keys bound to this device and parses the reply by hand into four typed lists:
 * proprietary, CCC, BLE and ICCOA v2 keys. Constructors set the query filters and common device
 * params, addExtraParams adds cplc from a temporary CardInfo's terminal, parseStringResponse turns
 * the JSON into a CarKeyListResponse, and isSuccess then also requires parsed data. Each key
 * object is built by CardInfoFactory from the type string paired with its JSON array.
 */
package tsm.request;

import android.content.Context;
import android.text.TextUtils;

import com.miui.tsmclient.entity.BLECarKeyInfo;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.entity.ProprietaryCarKeyCardInfo;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.Logger;

import response.BaseResponse;
import request.GsonRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarKeyListRequest extends GsonRequest<CarKeyListRequest.CarKeyListResponse> {
    /**
     * Plain query with no CCC filters; delegating with three nulls means only deviceId, queryType
     * and dkfVersionCode are sent.
     */
    public CarKeyListRequest(Context context, String queryType) {
        this(context, queryType, null, null, null);
    }

    @Override
    public CarKeyListResponse parseStringResponse(boolean ok, String s) throws IOException {
        try {
            JSONObject root = new JSONObject(s);
            CarKeyListResponse response = new CarKeyListResponse();
            // optInt and optString fall back to defaults when these fields are absent, so only the
            // top-level JSON itself must be valid.
            response.setErrorCode(root.optInt("errCode"));
            response.setErrorDesc(root.optString("errDesc"));
            JSONObject data = root.optJSONObject("data");
            // Without a data object the response keeps null data, which makes isSuccess return
            // false.
            if (data == null) {
                return response;
            }
            JSONArray tsmCars = data.optJSONArray("proprietaryProtocolCarKeys");

            CarKeyListData carData = new CarKeyListData();
            // A missing array becomes an empty list, so once data exists none of the key list
            // getters returns null.
            if (tsmCars == null) {
                carData.setProprietaryCarKeys(Collections.emptyList());
            } else {
                List<ProprietaryCarKeyCardInfo> keys1 = new ArrayList<>();
                for (int i = 0; i < tsmCars.length(); i++) {
                    // The cast expects the factory to return the subtype matching the
                    // TRADITIONALCARKEYCARD type string; the same pairing holds for each later
                    // array.
                    ProprietaryCarKeyCardInfo info = (ProprietaryCarKeyCardInfo) CardInfoFactory.makeCardInfo("TRADITIONALCARKEYCARD", tsmCars.getJSONObject(i));
                    keys1.add(info);
                }
                carData.setProprietaryCarKeys(keys1);
            }


            JSONArray cccCars = data.optJSONArray("cccCarKeys");
            if (cccCars == null) {
                carData.setCccCarKeys(Collections.emptyList());
            } else {
                List<CarKeyCardInfo> keys = new ArrayList<>();
                for (int i = 0; i < cccCars.length(); i++) {
                    CarKeyCardInfo info = (CarKeyCardInfo) CardInfoFactory.makeCardInfo("EVREZA", cccCars.getJSONObject(i));
                    keys.add(info);
                }
                carData.setCccCarKeys(keys);
            }

            JSONArray bleCars = data.optJSONArray("bleCarKeys");
            if(bleCars == null) {
                carData.setBleCarKeys(Collections.emptyList());
            } else {
                List<BLECarKeyInfo> keys = new ArrayList<>();
                for(int i = 0; i < bleCars.length(); i++) {
                    BLECarKeyInfo info = (BLECarKeyInfo) CardInfoFactory.makeCardInfo("BLECAR", bleCars.getJSONObject(i));
                    keys.add(info);
                }
                carData.setBleCarKeys(keys);
            }

            JSONArray iccoaV2Cars = data.optJSONArray("iccoaV2CarKeys");
            if(iccoaV2Cars == null) {
                carData.setIccoaV2CarKeys(Collections.emptyList());
            } else {
                List<ICCOACarKeyCardInfo> keys = new ArrayList<>();
                for(int i = 0; i < iccoaV2Cars.length(); i++) {
                    ICCOACarKeyCardInfo info = (ICCOACarKeyCardInfo) CardInfoFactory.makeCardInfo("ICCOADIGITALKEY", iccoaV2Cars.getJSONObject(i));
                    keys.add(info);
                }
                carData.setIccoaV2CarKeys(keys);
            }

            response.setData(carData);
            return response;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            CardInfo tempCard = new CardInfo("DUMMY");

            addParam("cplc", tempCard.getTerminal().getCPLC());
        } catch (InterruptedException e) {
            // An interrupt restores the flag and lets the request proceed without cplc.
            Thread.currentThread().interrupt();
            Logger.logError("CarKeyListRequest getExtraParams failed", e);
        }
    }

    @Override
    public boolean isSuccess() {
        // Success needs both the base check and parsed data; getResult() is dereferenced directly,
        // so a result must already be set.
        return super.isSuccess() && getResult().getData() != null;
    }

    /**
     * Response carrying the parsed CarKeyListData; data stays null when the reply had no data
     * object.
     */
    public static class CarKeyListResponse extends BaseResponse {
        private CarKeyListData data;

        public CarKeyListData getData() {
            return data;
        }

        public void setData(CarKeyListData data) {
            this.data = data;
        }
    }

    /**
     * One list per key family; getters use shorter names than the setters and JSON keys, e.g.
     * getBleKeys returns what setBleCarKeys stored from bleCarKeys.
     */
    public static class CarKeyListData {
        private List<BLECarKeyInfo> bleCarKeys;
        private List<CarKeyCardInfo> cccCarKeys;
        private List<ICCOACarKeyCardInfo> iccoaV2CarKeys;
        private List<ProprietaryCarKeyCardInfo> proprietaryCarKeys;

        public List<BLECarKeyInfo> getBleKeys() {
            return bleCarKeys;
        }

        public List<CarKeyCardInfo> getCccKeys() {
            return cccCarKeys;
        }

        public List<ICCOACarKeyCardInfo> getIccoaKeys() {
            return iccoaV2CarKeys;
        }

        public List<ProprietaryCarKeyCardInfo> getProprietaryCarKeys() {
            return proprietaryCarKeys;
        }

        public void setBleCarKeys(List<BLECarKeyInfo> bleCarKeys) {
            this.bleCarKeys = bleCarKeys;
        }

        public void setCccCarKeys(List<CarKeyCardInfo> cccCarKeys) {
            this.cccCarKeys = cccCarKeys;
        }

        public void setIccoaV2CarKeys(List<ICCOACarKeyCardInfo> iccoaV2CarKeys) {
            this.iccoaV2CarKeys = iccoaV2CarKeys;
        }

        public void setProprietaryCarKeys(List<ProprietaryCarKeyCardInfo> proprietaryCarKeys) {
            this.proprietaryCarKeys = proprietaryCarKeys;
        }
    }

    /**
     * Null or empty CCC filters are left out of the params, so the server sees only the filters
     * supplied; queryType is sent as given, not derived from them.
     */
    public CarKeyListRequest(Context context, String queryType,
                             String cccVehicleOEMId, String cccVehicleBrandId, String cccKeyId) {
        super("POST", "api/%s/carKey/v2/list", CarKeyListResponse.class);
        if (!TextUtils.isEmpty(cccVehicleOEMId)) {
            addParam("cccVehicleOEMId", cccVehicleOEMId);
        }
        if (!TextUtils.isEmpty(cccVehicleBrandId)) {
            addParam("cccVehicleBrandId", cccVehicleBrandId);
        }
        if (!TextUtils.isEmpty(cccKeyId)) {
            addParam("cccKeyId", cccKeyId);
        }
        addParam("deviceId", DeviceUtils.getHashedDeviceId(context, null));
        addParam("queryType", queryType);
        addParam("dkfVersionCode", String.valueOf(DeviceUtils.getVersionCode(context, "com.xiaomi.evreza")));
    }

    /**
     * Derives queryType from keyType and the filters in params; keyType must be non-null because
     * switching on a null String throws NullPointerException, and params must be non-null for
     * ICCOA_V2 and CCC.
     */
    public CarKeyListRequest(Context context, String keyType, Map<String, String> params) {
        super("POST", "api/%s/carKey/v2/list", CarKeyListResponse.class);

        String queryType = "";
        switch (keyType) {
            case "ICCOA_V2":
                queryType = "ICCOA_V2";
                String iccoaV2VehicleOEMId = params.get("iccoaV2VehicleOEMId");
                // A vehicle OEM id narrows the query to ICCOA_V2_BY_VEHICLE_OEM, but a key id
                // checked next overrides it while both ids are still sent. Example: both present
                // gives ICCOA_V2_BY_KEYID with iccoaV2VehicleOEMId and iccoaV2KeyId params.
                if(!TextUtils.isEmpty(iccoaV2VehicleOEMId)){
                    queryType = "ICCOA_V2_BY_VEHICLE_OEM";
                    addParam("iccoaV2VehicleOEMId",iccoaV2VehicleOEMId);
                }
                String iccoaV2KeyId = params.get("iccoaV2KeyId");
                if(!TextUtils.isEmpty(iccoaV2KeyId)){
                    queryType = "ICCOA_V2_BY_KEYID";
                    addParam("iccoaV2KeyId",iccoaV2KeyId);
                }
            break;
            case "CCC":
                queryType = "CCC";
                String cccVehicleOEMId = params.get("cccVehicleOEMId");
                // OEM id and brand id each give CCC_BY_BRAND on their own. Example: params with
                // cccVehicleBrandId b and cccKeyId k end as CCC_BY_KEYID with both ids sent.
                if (!TextUtils.isEmpty(cccVehicleOEMId)) {
                    queryType = "CCC_BY_BRAND";
                    addParam("cccVehicleOEMId", cccVehicleOEMId);
                }
                String cccVehicleBrandId = params.get("cccVehicleBrandId");
                if (!TextUtils.isEmpty(cccVehicleBrandId)) {
                    queryType = "CCC_BY_BRAND";
                    addParam("cccVehicleBrandId", cccVehicleBrandId);
                }
                //cccKeyId has the highest priority
                String cccKeyId = params.get("cccKeyId");
                if (!TextUtils.isEmpty(cccKeyId)) {
                    queryType = "CCC_BY_KEYID";
                    addParam("cccKeyId", cccKeyId);
                }
                break;
            // BLE reads no filters from params.
            case "BLE":
                queryType = "BLE";
                break;
            // Any other keyType keeps queryType as initialised and adds no filter params, yet the
            // request is still built.
            default:
                break;
        }
        addParam("queryType", queryType);
        addParam("deviceId", DeviceUtils.getHashedDeviceId(context, null));
        addParam("dkfVersionCode", String.valueOf(DeviceUtils.getVersionCode(context, "com.xiaomi.evreza")));

    }
}
