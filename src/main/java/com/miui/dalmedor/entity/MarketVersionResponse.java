/*
 * Holds a success flag and a list of MarketVersions entries, and checks whether every entry
 * reports itself as latest.
 */
package com.miui.dalmedor.entity;

import java.util.List;

public class MarketVersionResponse {
    private boolean mIsSuccess;
    private List<MarketVersions> mMarketVersionsList;

    public MarketVersionResponse(boolean isSuccess, List<MarketVersions> marketVersionsList) {
        this.mIsSuccess = isSuccess;
        this.mMarketVersionsList = marketVersionsList;
    }

    public List<MarketVersions> getMarketVersionsList() {
        return this.mMarketVersionsList;
    }

    /**
     * Returns false at the first entry that is not latest; an empty list has no such entry, so the
     * result is true.
     */
    public boolean isAllUpdate() {
        for (MarketVersions marketVersions : this.mMarketVersionsList) {
            if (!marketVersions.isLatest()) {
                return false;
            }
        }
        return true;
    }

    public boolean isSuccess() {
        return this.mIsSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.mIsSuccess = isSuccess;
    }

    public void setMarketVersionsList(List<MarketVersions> marketVersionsList) {
        this.mMarketVersionsList = marketVersionsList;
    }
}
