/*
 * Repair progress callbacks: checking, repairing a named problem, final result bundle.
 */
package com.miui.tsmclient.ui.repair;

import android.os.Bundle;

public interface IAutoRepairStateListener {
    void onChecking();
    void onRepairing(String problemCheck);
    void onFinished(Bundle result);
}
