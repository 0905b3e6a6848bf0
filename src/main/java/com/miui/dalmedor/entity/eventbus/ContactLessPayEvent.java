/*
 * Reports the outcome of a pay enable or disable operation: the kind of operation, the affected
 * AID and an int result code. Results use the constants here: 0 for success and a negative value
 * for either error kind. All three fields have setters, so an instance can be changed after it is
 * created.
 */
package com.miui.dalmedor.entity.eventbus;

public class ContactLessPayEvent {

    public enum PayOperType {
        ENABLE_PAY,
        DISABLE_PAY,
        DISABLE_PAY_TIMER,
    }

    public static final int RESULT_ERROR_NFC_EE = -1;
    public static final int RESULT_ERROR_CARD_EMULATION = -2;
    public static final int RESULT_SUCCESS = 0;
    //eventbus返回disablePay的操作结果 操作的aid 以及是哪种类型的disable operation
    private PayOperType mOperType;
    private String mAppAid;
    private int mResult;

    /**
     * disablePayResult is stored as mResult for every operation type, ENABLE_PAY included.
     */
    public ContactLessPayEvent(PayOperType operType, String appAid, int disablePayResult) {
        mOperType = operType;
        mAppAid = appAid;
        mResult = disablePayResult;
    }

    public String getAppAid() {
        return mAppAid;
    }

    public PayOperType getOperType() {
        return mOperType;
    }

    public int getResult() {
        return mResult;
    }

    public void setAppAid(String mAppAid) {
        this.mAppAid = mAppAid;
    }

    public void setOperType(PayOperType mOperType) {
        this.mOperType = mOperType;
    }

    public void setResult(int mResult) {
        this.mResult = mResult;
    }
}
