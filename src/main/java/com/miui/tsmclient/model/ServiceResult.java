/*
 * Carries a numeric status, an optional message and loosely typed data between the service layer
 * and its callers. Code 0 means success, and the no-argument constructor starts at -1, so an unset
 * result reads as a failure.
 */
package com.miui.tsmclient.model;

import response.BaseResponse;

public class ServiceResult {
    public int code;
    public String message;
    public Object[] data;

    public ServiceResult() {
        this.code = -1;
    }

    /**
     * With no extra arguments the varargs give an empty array, so data is not null but hasData is
     * false.
     */
    public ServiceResult(int code, Object...args) {
        this.code = code;
        this.data = args;
    }

    public ServiceResult(int code, String message, Object... args) {
        this.code = code;
        this.message = message;
        this.data = args;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public boolean isTooFrequent() {
        return code == 2003;
    }

    public boolean hasData() {
        return data != null && data.length > 0;
    }

    public void setData(Object... args) {
        this.data = args;
    }

    /**
     * A successful response sets code 0; otherwise its error code is used, and its description is
     * copied either way.
     */
    public void setResult(BaseResponse response) {
        if (response.isSuccess()) {
            code = 0;
        } else {
            code = response.getErrorCode();
        }
        message = response.getErrorDesc();
    }
}
