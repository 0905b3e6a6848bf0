/*
 * Callback interface for decoded UWB notifications. Every method has an empty default body, so an
 * implementation overrides only the events it needs. UwbNotificationHandler calls these methods on
 * the executor registered with each listener, with one call for each decoded notification.
 */
package nxp.uwb;

public interface NotificationListener {
    /**
     * Receives the raw CCC debug info packet tagged with type 0; element data packets arrive
     * through onRawData instead.
     */
    default void onDataPacket(final byte type, final byte[] value) {
    }

    default void onGpioUsageConfig(final GpioUsageConfig data) {
    }

    default void onNoisePower(final float data) {
    }

    default void onRawData(final SeRawData data) {
    }

    default void onSeBind(final BindingStatusEvent data) {
    }

    default void onSeBindingStatus(final BindingStateEvent data) {
    }

    default void onSeConnectivity(final SeConnectivityStatus data) {
    }

    default void onSeError(final int status) {
    }

    default void onSeState(final byte secureElementState) {
    }

    default void onTestLoop(final TestLoopResult data) {
    }

    default void onWlanCoexWarning(final int data) {
    }

    default void onWlanIndStatus(final WlanIndStatus data) {
    }

    default void onWlanUwbIndStatus(final WlanUwbIndStatus data) {
    }

    default void onVcoPllCalib(final SessionParam data) {
    }

    default void onUrskDeleteReq(final EraseUrskStatus data) {
    }
    default void onMlDownloadData(final MlDownloadNtf data) {
    }
    default void onEseSessionIdList(final SessionIdList data) {
    }
}
