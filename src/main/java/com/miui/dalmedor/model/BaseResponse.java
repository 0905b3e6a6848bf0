package com.miui.dalmedor.model;

/**
 * The result of a local service or SDK call: a result code (0 is success) and its message.
 */
public class BaseResponse {
    public int mResultCode;
    public String mMsg;

    public BaseResponse(int resultCode) {
        this(resultCode, null);
    }

    public BaseResponse(int resultCode, String msg) {
        this.mResultCode = resultCode;
        this.mMsg = msg;
    }

    public boolean isSuccess() {
        return mResultCode == 0;
    }
}
