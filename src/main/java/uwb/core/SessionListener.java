package uwb.core;

/**
 * Receives the RF test results of a UWB session. No session registers one yet
 * (UwbSession.getStatusExtra gives null).
 */
public interface SessionListener {
    void onPerRxData(ExtAppConfigResponse response);

    void onPeriodicTxStatus(PeriodicTxStatusEvent event);

    void onRxData(RxDataEvent event);

    void onSrRxData(SrRxDataEvent event);

    void onLoopBackTestData(LoopBackTestDataEvent event);
}
