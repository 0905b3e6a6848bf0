/*
 * Reports a business event for a card to the activity endpoint and turns the JSON reply into an
 * ActivityResponseInfo. initClient binds the endpoint. Each query then fetches the account for
 * that endpoint's service id and builds a request carrying user id, CPLC, event type and extra. It
 * runs the request through executeRequest and maps the result with Gson. A missing account, an
 * empty result or an ApiException all come back as null, while IOException and
 * InterruptedException propagate.
 */
package card.api;

import android.content.Context;

import com.google.gson.Gson;
import com.miui.dalmedor.entity.ActivityResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.Logger;

import java.io.IOException;

import auth.Account2;
import endpoint.ActivityEndpoint;
import org.json.JSONObject;

public class ActivityService extends BaseService {
    @Override
    protected void initClient() {
        this.endpoint = new ActivityEndpoint();
    }

    public ActivityResponseInfo queryActivityInfoByEventType(Context context, CardInfo info, String eventType) throws IOException, InterruptedException {
        // Delegates with an empty extra string.
        return queryActivityInfoByEventType(context, info, eventType, "");
    }

    public ActivityResponseInfo queryActivityInfoByEventType(Context context, CardInfo info, String eventType, String extra) throws IOException, InterruptedException {
        JSONObject result;
        String cplc;

        Account2 account = accountHelper.getAccount(context, endpoint.getServiceId());
        if (account == null || !account.isValid()) {
            Logger.warn("queryActivityInfoByEventType failed, account info is null or invalid");
            return null;
        }

        if (info == null) {
            // A null card is replaced by a placeholder so the CPLC lookup below has an object to
            // call.
            info = new CardInfo("DUMMY");
        }
        // The CPLC is read from the card's terminal only when logged in; otherwise it is sent as
        // an empty string.
        if (AppEnvironment.isLoggedIn()) {
            cplc = info.getTerminal().getCPLC();
        } else {
            cplc = "";
        }

        ApiRequest request = ApiRequest.RequestBuilder.newBuilder(account, endpoint, "api/%s/activity/common/handleBizEvent", ApiRequest.ResponseFormat.json).addParam("userId", account.getUserId()).addParam("cplc", cplc).addParam("eventType", eventType).addParam("extra", extra).build();
        try {
            result = (JSONObject) executeRequest(context, account, request);
            JSONObject response = result;
            if (response == null) {
                return null;
            }
            // The JSON object is turned back into text so Gson can bind it to
            // ActivityResponseInfo.
            return new Gson().fromJson(response.toString(), ActivityResponseInfo.class);
        } catch (ApiException e) {
            Logger.error("queryActivityInfoByEventType failed with an apiException, code:" + e.mErrorCode + ", msg:" + e.mErrorMsg, e);
            return null;
        }
    }
}
