/*
 * Declares an empty final class in the geofence package, with no members.
 */
package com.miui.dalmedor.geofence;

public final class GeofenceUtils {
}
