package com.miui.dalmedor.evreza.ccc.api;

/**
 * Callback to return the results of an asynchronous calculation.
 */
public interface ResultCallback<R> {
  /**
   * Result return of success
   *
   * @param response result of success
   */
  void onResult(R response);

  /**
   * Result return of failed
   *
   * @param exception result of failed
   */
  void onError(Throwable exception);
}
