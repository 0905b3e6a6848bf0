/*
 * Converts a GCJ-02 coordinate approximately back to WGS-84 by subtracting the GCJ-02 offset
 * evaluated at the given point. delta shifts the point against a fixed reference. It gets metre
 * offsets from the polynomial-plus-sine series in transformLat and transformLng, then turns them
 * into degrees with the ellipsoid's curvature radii at that latitude. The offset is taken at the
 * input point rather than the unknown true point, so this is a single-step approximation, not an
 * exact inverse.
 */
package com.miui.dalmedor.util;

import com.amap.api.services.core.LatLonPoint;

public class GeometryUtils {
    private GeometryUtils() {
    }

    public static LatLonPoint gcj2wgs(LatLonPoint latLonPoint) {
        double lat = latLonPoint.getLatitude();
        double lon = latLonPoint.getLongitude();
        LatLonPoint delta = delta(lat, lon);
        // Subtracting the offset, rather than adding it, turns the forward shift into the reverse
        // one.
        return new LatLonPoint(lat - delta.getLatitude(), lon - delta.getLongitude());
    }

    private static LatLonPoint delta(double lat, double lon) {
        // a is the ellipsoid's equatorial radius in metres and ee its squared eccentricity.
        double a = 6378137.0d;
        double ee = 0.00669342162296594323d;
        double d = lon - 105.0d;
        double d2 = lat - 35.0d;
        double dLat = transformLat(d, d2);
        double dLon = transformLng(d, d2);
        double radLat = (lat / 180.0d) * 3.141592653589793d;
        double magic = Math.sin(radLat);
        double magic2 = 1.0d - ((ee * magic) * magic);
        // The return divides each metre offset by a radius times pi over 180. For latitude the
        // radius is the meridian radius a(1-ee)/magic2^1.5; for longitude it is a/sqrtMagic times
        // cos(lat). At the equator one metre is about 9.04e-6 degrees of latitude and 8.98e-6
        // degrees of longitude.
        double sqrtMagic = Math.sqrt(magic2);
        // 6.335445439889961E06 is a * (1 - ee)
        return new LatLonPoint((dLat * 180.0d) / ((6.335445439889961E06d / (magic2 * sqrtMagic)) * 3.141592653589793d), (dLon * 180.0d) / (((a / sqrtMagic) * Math.cos(radLat)) * 3.141592653589793d));
    }

    /**
     * Math.abs keeps the square root defined for points west of the reference, where x is
     * negative.
     */
    private static double transformLat(double x, double y) {
        return -100.0d
                + x * 2.0d
                + y * 3.0d
                + y * 0.2d * y
                + 0.1d * x * y
                + Math.sqrt(Math.abs(x)) * 0.2d
                + ((Math.sin((6.0d * x) * Math.PI) * 20.0d)
                   + (Math.sin((x * 2.0d) * Math.PI) * 20.0d))
                * 2.0d / 3.0d
                + ((Math.sin(y * Math.PI) * 20.0d)
                   + (Math.sin((y / 3.0d) * Math.PI) * 40.0d))
                * 2.0d / 3.0d
                + ((Math.sin((y / 12.0d) * Math.PI) * 160.0d) + (Math.sin((y * Math.PI) / 30.0d) * 320.0d))
                * 2.0d / 3.0d;
    }

    private static double transformLng(double x, double y) {
        return x
                + 300.0d
                + y * 2.0d
                + 0.1d * x * x
                + 0.1d * x * y
                + 0.1d * Math.sqrt(Math.abs(x))
                + ((Math.sin((6.0d * x) * Math.PI) * 20.0d)
                   + (Math.sin((2.0d * x) * Math.PI) * 20.0d))
                * 2.0d / 3.0d
                + ((Math.sin(x * Math.PI) * 20.0d)
                   + (Math.sin((x / 3.0d) * Math.PI) * 40.0d))
                * 2.0d / 3.0d
                + ((Math.sin((x / 12.0d) * Math.PI) * 150.0d) + (Math.sin((x / 30.0d) * Math.PI) * 300.0d))
                * 2.0d / 3.0d;
    }
}
