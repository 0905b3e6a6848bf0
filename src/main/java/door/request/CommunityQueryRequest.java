/*
 * Community search on one GET path, built in one of two ways. The coordinate constructor turns
 * both doubles into text with String.valueOf, so longitude 116.3 is sent as lo=116.3 and latitude
 * goes in la. The keyword constructor sends only keyword. Terminal parameters are added by
 * BaseTerminalRequest in both cases.
 */
package door.request;

import app.evreza.response.CommunityListResponse;
import network.ResultCallback;

public class CommunityQueryRequest extends BaseTerminalRequest<CommunityListResponse> {

    public CommunityQueryRequest(double longitude, double latitude, ResultCallback<CommunityListResponse> callback) {
        super("GET", "api/%s/v3/communities/query", CommunityListResponse.class, callback);

        addParam("lo", String.valueOf(longitude));
        addParam("la", String.valueOf(latitude));
    }

    public CommunityQueryRequest(String keyword, ResultCallback<CommunityListResponse> callback) {
        super("GET", "api/%s/v3/communities/query", CommunityListResponse.class, callback);
        addParam("keyword", keyword);
    }
}
