package com.miui.dalmedor.entity;

/**
 * The kinds of card the wallet holds. Each card carries the id of its group in mCardGroupId.
 */
public enum CardGroupType {
    TRANSCARD(1),
    BANKCARD(2),
    MIFARECARD(3),
    EIDCARD(4),
    CCC(5),
    ICCOACARKEY(6),
    PROPRIETARYCARKEY(7),
    BLECARKEY(8),
    DCEP(9);

    private final int mId;

    CardGroupType(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /** The group with this id, or null when no group has it. */
    public static CardGroupType newInstance(int id) {
        for (CardGroupType type : values()) {
            if (type.mId == id) {
                return type;
            }
        }
        return null;
    }
}
