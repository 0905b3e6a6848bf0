/*
 * Holds an int error code, which is 0 after the no-arg constructor; mMsg is never assigned here,
 * so getMsg returns null.
 */
package com.miui.dalmedor.evreza.ccc.api;

/**
 * Exception carrying a digital key error code.
 */
public class EvreZaException extends Exception {

  protected int mErrorCode;
  protected String mMsg;

  public EvreZaException() {
  }

  public int getErrorCode() {
    return mErrorCode;
  }

  public String getMsg() {
    return mMsg;
  }

  public EvreZaException(int errorCode) {
    this.mErrorCode = errorCode;
  }
}
