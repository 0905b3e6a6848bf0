package com.miui.dalmedor.evreza.ccc.api;

/**
 * Interface definition of ccc callbacks.
 */
public interface DkfCallback {

  /**
   * Passed to KeyEventTask by EvreZaClient.registerCallback.
   */
  void onBytes(byte[] curve);

  void onData(byte[] data);

  void onStatus(String status);

  void onPassiveEntry(boolean value);

  void onKeyId(String keyId);

  void onComplete();

  void onMessage(String msg);
}
