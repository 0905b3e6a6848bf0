/*
 * Builds a GET to the nfcConfigs path that describes the device with model, language, ROM type,
 * system version and a caller-supplied CPLC, decoding into NfcConfigsResponse.
 */
package tsm.request;

import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.entity.NfcConfigsResponse;
import com.miui.dalmedor.util.IntentUtils;

import java.util.Locale;

import request.GsonRequest;

public class NfcConfigsRequest extends GsonRequest<NfcConfigsResponse> {
    public NfcConfigsRequest(String cplc) {
        // Passes a TypeToken instead of a Class, which selects the superclass's type-token
        // constructor.
        super("GET", "api/%s/nfcConfigs", TypeToken.get(NfcConfigsResponse.class));
        // The lang value is Locale.getDefault().toString(), for example "en_US". The cplc comes
        // from the caller and is not read from the terminal here.
        addParam("deviceModel", IntentUtils.getDeviceModel(null))
                .addParam("lang", Locale.getDefault().toString())
                .addParam("miuiRomType", IntentUtils.getRomType(null))
                .addParam("miuiSystemVersion", IntentUtils.getSystemVersion())
                .addParam("cplc", cplc);
    }
}
