/*
 * Auth methods, each keyed by a string. getInstance maps a string back to its constant by exact,
 * case-sensitive match and falls back to NONE for unknown or null input. toString returns the same
 * string.
 */
package app.auth;

import android.text.TextUtils;

/**
 *  验证方式
 *
 *  NONE 无需操作
 *  ALIPAY 支付宝
 */
public enum RefundAuthType {
    ALIPAY("ALIPAY"),
    NONE("NONE");

    private String mRefundAuthType;

    RefundAuthType(String type) {
        mRefundAuthType = type;
    }

    public static RefundAuthType getInstance(String type) {
        RefundAuthType[] authTypes = RefundAuthType.values();
        for (RefundAuthType refundAuthType : authTypes) {
            if (TextUtils.equals(refundAuthType.mRefundAuthType, type)) {
                return refundAuthType;
            }
        }

        return RefundAuthType.NONE;
    }

    @Override
    public String toString() {
        return mRefundAuthType;
    }
}
