package tsm.request;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;

import network.ResultCallback;
import request.GsonRequest;

/**
 * Fetches one group of the server's client configuration (city lists, notices, banner lists,
 * white lists, ...), for a card when one is given.
 */
public class GroupConfigRequest extends GsonRequest<GroupConfigInfo> {
    public GroupConfigRequest(String groupId, ResultCallback<GroupConfigInfo> callback) {
        this(null, groupId, callback);
    }

    public GroupConfigRequest(CardInfo cardInfo, String groupId, ResultCallback<GroupConfigInfo> callback) {
        super("GET", "api/%s/clientConfig/queryGroupConfig", GroupConfigInfo.class, callback);
        addParam("groupId", groupId);
        if (cardInfo != null) {
            addParam("cardName", cardInfo.mCardType);
        }
    }
}
