package com.miui.dalmedor.entity;

import java.util.List;

import tsm.request.BannerRequest;

/**
 * One row of a bound bank card's option list: a configured option (type 0), the banner row (type
 * 1), or the activation rows (types 2 and 3). The group says which list the row belongs to; rows
 * sort by group.
 */
public class MiPayBindOptionInfo implements Comparable<MiPayBindOptionInfo> {
    private final int mGroup;
    private int mType;
    private ConfigInfo.MiPayBankOptionInfo mOptionInfo;
    private List<BannerRequest.BannerItem> mBanners;

    public MiPayBindOptionInfo() {
        this(0);
    }

    public MiPayBindOptionInfo(int group) {
        mGroup = group;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public ConfigInfo.MiPayBankOptionInfo getOptionInfo() {
        return mOptionInfo;
    }

    public void setOptionInfo(ConfigInfo.MiPayBankOptionInfo optionInfo) {
        mOptionInfo = optionInfo;
    }

    public void setBanners(List<BannerRequest.BannerItem> banners) {
        mBanners = banners;
    }

    @Override
    public int compareTo(MiPayBindOptionInfo other) {
        return Integer.compare(mGroup, other.mGroup);
    }
}
