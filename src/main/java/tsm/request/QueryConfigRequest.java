package tsm.request;

import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.util.DeviceUtils;
import network.ResultCallback;
import request.GsonRequest;

import java.io.IOException;
import java.util.Locale;

public class QueryConfigRequest extends GsonRequest<ConfigInfo> {
    public QueryConfigRequest(String cardType, ResultCallback<ConfigInfo> cb) {
        super("POST", "api/%s/clientConfig/queryConfig",
                ConfigInfo.class, cb);

        // addParam returns the request, so the five parameters can be chained; lang uses
        // Locale.toString, which gives a value such as "en_US".
        addParam("deviceModel", DeviceUtils.getDeviceModel(null))
                .addParam("cardName", cardType)
                .addParam("lang", Locale.getDefault().toString())
                .addParam("miuiRomType", DeviceUtils.getDeviceCode(null))
                .addParam("miuiSystemVersion", DeviceUtils.getDeviceVariant());
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        // Sent as "1" when DeviceUtils.isIslandSupported() returns true, otherwise "0".
        addParam("capabilities", DeviceUtils.isIslandSupported() ? "1" : "0");
    }
}
