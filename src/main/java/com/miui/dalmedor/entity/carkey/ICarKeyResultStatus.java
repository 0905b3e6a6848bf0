/*
 * A contract for one car key operation result that a result screen reads. Unless overridden, the
 * two defaults send the user back to the key list and treat the key as activated.
 */
package com.miui.dalmedor.entity.carkey;

import android.content.Intent;

public interface ICarKeyResultStatus {

    int getOPType();

    int getResultCode();

    int getResultIcon();

    String getResultStatus();

    String getResultDesc();

    Intent getResultIntent();

    default boolean isBackCarKeyListActivity() {
        return true;
    }

    default boolean isActivated() {
        return true;
    }

    String getEngineDetailDesc();

    String getLockDetailDesc();

    boolean isMultiOPType();

    boolean isSuccess();
    boolean isSupportedToRetry();
}
