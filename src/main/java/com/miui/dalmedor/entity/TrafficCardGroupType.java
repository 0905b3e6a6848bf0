/*
 * Numbers three card group types 0 to 2; getInstance scans the values in order and maps any
 * unknown id, such as 7 or -1, to MORE.
 */
package com.miui.dalmedor.entity;

public enum TrafficCardGroupType {
    /**
     * 交通卡 类型
     */
    TRANSFER(0),
    LOCATION_RECOMMEND(1),
    MORE(2)
    ;

    private int mId;

    TrafficCardGroupType(int i) {
        mId = i;
    }

    public int getId() {
        return mId;
    }

    public static TrafficCardGroupType getInstance(int type) {
        for (TrafficCardGroupType i : TrafficCardGroupType.values()) {
            if (i.getId() == type) {
                return i;
            }
        }
        return MORE;
    }
}
