/*
 * Describes a car key for CarKeyStatusHelper: its raw status code, the codes that stand for each
 * lifecycle state, its type, UI config, validity window and reference time. Each state code
 * defaults to -1 and getStatus to 0, so an implementation overrides the ones it uses.
 */
package carkey;

import com.miui.dalmedor.entity.UIConfig;

public interface CarKeyInfo {

    default int getStatus() {
        return 0;
    }
    default int getSuspendedStatus() {
        return -1;
    }
    default int getInactiveStatus() {
        return -1;
    }
    default int getTerminatedStatus() {
        return -1;
    }
    default int getPersonalizingStatus() {
        return -1;
    }
    default int getInTerminationStatus() {
        return -1;
    }
    default String getKeyType() {
        return "";
    }
    default UIConfig getUIConfig() {
        return null;
    }
    /**
     * Validity times and the current time are parsed by CarKeyStatusHelper with the pattern
     * yyyy-MM-dd HH:mm:ss.
     */
    default String getValidTo() {
        return "";
    }
    default String getValidFrom() {
        return "";
    }
    default String getCurrentTime() {
        return "";
    }
    default boolean isSharingPasswordActivationSupported() {
        return true;
    }

}
