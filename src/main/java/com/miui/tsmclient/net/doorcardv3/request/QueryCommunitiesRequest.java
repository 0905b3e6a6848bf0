/*
 * Searches communities either by location or by keyword. Both constructors target the same
 * endpoint and differ only in the query parameters they add.
 */
package com.miui.tsmclient.net.doorcardv3.request;

import android.content.Context;

import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.net.doorcardv3.response.QueryCommunitiesResponse;

public class QueryCommunitiesRequest extends CommunityCardBaseRequest<QueryCommunitiesResponse> {

    public QueryCommunitiesRequest(Context context, double longitude, double latitude,
            ResponseListener<QueryCommunitiesResponse> listener) {
        super(context, 0, "api/%s/v3/communities/query", QueryCommunitiesResponse.class, listener);
        // Coordinates are sent as decimal strings, so 116.3 becomes "116.3".
        addParams("lo", String.valueOf(longitude));
        addParams("la", String.valueOf(latitude));
    }

    public QueryCommunitiesRequest(Context context, String keyWord,
            ResponseListener<QueryCommunitiesResponse> listener) {
        super(context, 0, "api/%s/v3/communities/query", QueryCommunitiesResponse.class, listener);
        // Only the keyword is sent here, with no location.
        addParams("keyword", keyWord);
    }
}
