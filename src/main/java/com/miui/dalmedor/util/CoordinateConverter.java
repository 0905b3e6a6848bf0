/*
 * Converts points between the WGS-84 and GCJ-02 systems named by the methods, and measures
 * great-circle distance. Both directions compute raw latitude and longitude terms in transformLat
 * and transformLon, relative to 105°E, 35°N. They then scale those terms into degrees using the
 * sine and cosine of the latitude.
 */
package com.miui.dalmedor.util;

import static java.lang.Math.asin;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import com.amap.api.services.core.LatLonPoint;

public class CoordinateConverter {
    /**
     * Computes the same offset as wgs84ToGcj but with its own radius constants, and returns it as
     * a LatLonPoint of (dLat, dLng).
     */
    private static LatLonPoint calcOffset(double lat, double lng) {
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLon(lng - 105.0, lat - 35.0);
        double radLat = (lat / 180.0) * Math.PI;
        double magic = 1 - 0.0066934216229659431 * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLng = (180.0 * dLng) / (((6378137.0 / sqrtMagic) * Math.cos(radLat)) * Math.PI);
        dLat = (180.0 * dLat) / ((6335445.439889961 / (magic * sqrtMagic)) * Math.PI);
        return new LatLonPoint(dLat, dLng);
    }

    /**
     * Subtracts the offset computed at the GCJ point itself rather than at the unknown WGS point.
     * The result therefore differs from the exact inverse by the change in offset between the two
     * points.
     */
    public static LatLonPoint gcjToWgs84(LatLonPoint gcjPoint) {
        double gcjLat = gcjPoint.getLatitude();
        double gcjLon = gcjPoint.getLongitude();
        LatLonPoint offset = calcOffset(gcjLat, gcjLon);
        double wgsLat = gcjLat - offset.getLatitude();
        double wgsLon = gcjLon - offset.getLongitude();

        return new LatLonPoint(wgsLat, wgsLon);
    }

    /**
     * Called with x = longitude − 105 and y = latitude − 35. Callers scale the result into a
     * latitude shift in degrees.
     */
    private static double transformLat(double x, double y) {
        double ret = (((((((-100.0 + (2.0 * x)) + (3.0 * y)) + ((0.2 * y) * y)) + ((0.1 * x) * y)) + (0.2 * Math.sqrt(Math.abs(x)))) + (((20.0 * Math.sin(((6.0 * x) * Math.PI))) + (20.0 * Math.sin(((2.0 * x) * Math.PI)))) * 2.0 / 3.0)) + (((20.0 * Math.sin((y * Math.PI))) + (40.0 * Math.sin(((y / 3.0) * Math.PI)))) * 2.0 / 3.0)) + (((160.0 * Math.sin(((y / 12.0) * Math.PI))) + (320 * Math.sin(((y * Math.PI) / 30.0)))) * 2.0 / 3.0);
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = (((((((300.0 + x) + (2.0 * y)) + ((0.1 * x) * x)) + ((0.1 * x) * y)) + (0.1 * Math.sqrt(Math.abs(x)))) + (((20.0 * Math.sin(((6.0 * x) * Math.PI))) + (20.0 * Math.sin(((2.0 * x) * Math.PI)))) * 2.0 / 3.0)) + (((20.0 * Math.sin((x * Math.PI))) + (40.0 * Math.sin(((x / 3.0) * Math.PI)))) * 2.0 / 3.0)) + (((150.0 * Math.sin(((x / 12.0) * Math.PI))) + (300.0 * Math.sin(((x / 30.0) * Math.PI)))) * 2.0 / 3.0);
        return ret;
    }

    /**
     * Adds the scaled offset to the WGS point. The longitude shift divides by cos(latitude), so it
     * grows without bound as the latitude nears ±90°.
     */
    public static LatLonPoint wgs84ToGcj(LatLonPoint wgsPoint) {
        double wgsLon = wgsPoint.getLongitude();
        double wgsLat = wgsPoint.getLatitude();
        double dLat = transformLat(wgsLon - 105.0, wgsLat - 35.0);
        double dLon = transformLon(wgsLon - 105.0, wgsLat - 35.0);
        double radLat = (wgsLat / 180.0) * Math.PI;
        double magic = 1 - 0.0066934216229659431 * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLon = (180.0 * dLon) / (((6378245.0 / sqrtMagic) * Math.cos(radLat)) * Math.PI);
        dLat = (180.0 * dLat) / ((6335552.717000426 / (magic * sqrtMagic)) * Math.PI);
        double mgLat = wgsLat + dLat;
        double mgLon = wgsLon + dLon;
        return new LatLonPoint(mgLat, mgLon);
    }

    /**
     * Uses the haversine formula: a and b are the latitude and longitude differences in radians,
     * and the central angle is multiplied by the radius constant. Identical points give a = b = 0
     * and a distance of 0.
     */
    public static double calculateDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lng1) - Math.toRadians(lng2);

        double s = 2 * asin(sqrt(pow(sin(a / 2), 2) + cos(radLat1) * cos(radLat2) * pow(sin(b / 2), 2)));
        s = s * 6378137.0;
        return s;
    }
}
