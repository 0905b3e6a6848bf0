/*
 * Handles a broadcast that reports the GNSS mode and may start the geofencing client. Fences are
 * initialised only when the mode is "qti", a context is present, fine-location permission is
 * granted and the client reports that fences should be loaded.
 */
package com.miui.dalmedor

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.miui.dalmedor.geofence.GeoFencingClient
import com.miui.dalmedor.util.Logger

class GNSSModeChangeReceiver : BroadcastReceiver() {
    private val gnssModeKey = "gnss_mode"

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent, missing extras or an absent key all give null, which fails the "qti"
        // check below.
        val gnssMode = intent?.extras?.getString(gnssModeKey)

        Logger.log("GNSSModeChangedReceiver onReceive called, mode: $gnssMode")
        if ("qti" == gnssMode && context != null && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Each call to getInstance is taken to return the client that init then sets up.
            if (GeoFencingClient.getInstance().shouldLoadFences()) {
                GeoFencingClient.getInstance().init()
            }
        }
    }
}
