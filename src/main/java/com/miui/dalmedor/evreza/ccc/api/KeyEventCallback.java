package com.miui.dalmedor.evreza.ccc.api;

/**
 * Interface definition of ccc key event callbacks.
 */
public interface KeyEventCallback {

  /**
   * Passed to RkeKeyOperation with its name by EvreZaClient.registerEventCallback.
   */
  void onKeyEvent(String keyId, int eventId, int reserved, byte[] data);

  void onKeyRke(String reserved, int reserved2, int eventId, byte[] data);

  void onEventState(String reserved, int commandType, int eventType, int data);

  void onStatusChanged(String keyId, int code);
}
