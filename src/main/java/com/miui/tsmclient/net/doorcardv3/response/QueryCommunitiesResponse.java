/*
 * Holds the community list parsed from the "data" field and gives null-tolerant access to it, plus
 * a lookup for the entry flagged as recommended.
 */
package com.miui.tsmclient.net.doorcardv3.response;

import com.google.gson.annotations.SerializedName;
import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.dalmedor.entity.CommunityInfo;

import java.util.Collections;
import java.util.List;

public class QueryCommunitiesResponse extends CommonResponseInfo {
    @SerializedName("data")
    private List<CommunityInfo> mCommunities;

    public boolean isEmpty() {
        // A missing field and an empty array both count as empty.
        return mCommunities == null ? true : mCommunities.isEmpty();
    }

    public List<CommunityInfo> getCommunities() {
        // Returns the immutable shared empty list rather than null when nothing was parsed, so
        // callers can iterate without a check.
        return !isEmpty() ? mCommunities : Collections.<CommunityInfo>emptyList();
    }

    public CommunityInfo getRecommendCommunityInfo() {
        if (isEmpty()) {
            return null;
        }
        // The first entry flagged as recommended wins; null is returned when none is flagged.
        for (CommunityInfo communityInfo : mCommunities) {
            if (communityInfo.isRecommend())
                return communityInfo;
        }

        return null;
    }


}
