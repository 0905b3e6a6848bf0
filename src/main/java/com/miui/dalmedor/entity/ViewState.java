/*
 * Models a screen's result as one of three states: Loading carries a message, Succeed carries
 * typed data, and Failed carries an integer code and a message. Each subclass sets its fields once
 * in its constructor and exposes them only through getters.
 */
package com.miui.dalmedor.entity;

public abstract class ViewState<T> {

    public static class Loading<T> extends ViewState<T> {
        private final String mMsg;

        public Loading(String msg) {
            mMsg = msg;
        }

        public String getMsg() {
            return mMsg;
        }
    }

    public static class Succeed<T> extends ViewState<T> {
        private final T mData;

        public Succeed(T data) {
            mData = data;
        }

        public T getData() {
            return mData;
        }
    }

    public static class Failed<T> extends ViewState<T> {
        private final int mCode;
        private final String mMsg;

        public Failed(int code, String msg) {
            mCode = code;
            mMsg = msg;
        }

        public int getCode() {
            return mCode;
        }

        public String getMsg() {
            return mMsg;
        }
    }
}
