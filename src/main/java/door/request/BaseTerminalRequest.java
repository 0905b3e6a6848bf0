/*
 * Base for requests that send terminal identity with every call. It adds the parent's extra
 * parameters, then the cplc and seId from a new CardInfo's terminal, a device model derived from
 * that CardInfo, and a fixed partnerId. Subclasses pass only the method, path, response type and
 * callback, and set their own parameters in their constructors.
 */
package door.request;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.DeviceUtils;

import response.BaseResponse;
import network.ResultCallback;
import request.GsonRequest;

import java.io.IOException;

public abstract class BaseTerminalRequest<T extends BaseResponse> extends GsonRequest<T> {

    public BaseTerminalRequest(String method, String path, Class<T> responseClass, ResultCallback<T> callback) {
        super(method, path, responseClass, callback);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            CardInfo cardInfo = new CardInfo("DUMMY");
            addParam("cplc", cardInfo.getTerminal().getCPLC());
            addParam("seId", cardInfo.getTerminal().getSeid());
            addParam("deviceModel", DeviceUtils.getDeviceModel(cardInfo));
            addParam("partnerId", "XIAOMI");
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
}
