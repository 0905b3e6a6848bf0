/*
 * Gson response that holds a community list under "data" plus a selected id set through its
 * setter. The list accessors treat a null list the same as an empty one.
 */
package app.evreza.response;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.CommunityInfo;

import java.util.Collections;
import java.util.List;

public class CommunityListResponse extends response.BaseResponse {

    @SerializedName("data")
    private List<CommunityInfo> communities;

    public List<CommunityInfo> getCommunities() {
        // Never returns null: a missing or empty list yields an immutable empty list, so callers
        // must not add to the result.
        return !isEmpty() ? communities : Collections.emptyList();
    }

    public String getSelectedId() {
        return this.selectedId;
    }

    public void setSelectedId(String selectId) {
        this.selectedId = selectId;
    }

    private String selectedId;

    public boolean isEmpty() {
        return communities == null || communities.isEmpty();
    }

    /**
     * Returns the first community flagged as recommended, in list order. It returns null when no
     * community is flagged or the list is null or empty.
     */
    public CommunityInfo getRecommendedCommunity() {
        if (isEmpty()) {
            return null;
        }
        for (CommunityInfo community : communities) {
            if (community.isRecommend()) {
                return community;
            }
        }
        return null;
    }
}
