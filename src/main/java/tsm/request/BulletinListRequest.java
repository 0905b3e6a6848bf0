package tsm.request;

import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.CardInfo;

import java.util.Map;

import request.GsonRequest;

/**
 * The bulletins (notices) the server has for a place in the app (its tag), for the card and the
 * secure element (CPLC), narrowed by the extra parameters.
 */
public class BulletinListRequest extends GsonRequest<BulletinResponseInfo> {
    public BulletinListRequest(String tag, CardInfo cardInfo, String cplc, Map<String, String> params) {
        super("GET", "api/%s/message/query/bulletins", BulletinResponseInfo.class);
        addParam("tag", tag);
        addParam("cardName", cardInfo == null ? null : cardInfo.mCardType);
        addParam("cplc", cplc);
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                addParam(e.getKey(), e.getValue());
            }
        }
    }
}
