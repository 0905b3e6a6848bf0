/*
 * Pairs a fence with a transition type and its distance from a query point. queryStatuses walks
 * every record in a FenceMap and keeps the fences whose centre lies within their radius of the
 * point. GeoFencingClient.getInsideFence then chooses among these by aid or by smallest distance.
 */
package com.miui.dalmedor.geofence;

import com.miui.dalmedor.util.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    private final Fence fence;
    private final int transitionType;
    private final double distance;

    public Tracker(Fence fence, int transitionType, double distance) {
        this.fence = fence;
        this.transitionType = transitionType;
        this.distance = distance;
    }

    /**
     * Worked out on the phone: each stored fence whose circle holds center (latitude, longitude),
     * as inside (1) with its distance. refFence, the fence just left, is not counted.
     */
    public static List<Tracker> queryStatuses(FenceMap fenceMap, double[] center, Fence refFence) {
        List<Tracker> list = new ArrayList<>();
        for (List<FenceRecord> records : fenceMap.fencesByAid.values()) {
            if (records == null) {
                continue;
            }
            for (FenceRecord record : records) {
                Fence fence = record.fence;
                // refFence is skipped through Fence.equals, so any fence with the same poiId is
                // skipped as well.
                if (fence == null || fence.equals(refFence)) {
                    continue;
                }
                double distance = CoordinateConverter.calculateDistance(center[0], center[1],
                        fence.getLatitude(), fence.getLongitude());
                // The bound is inclusive: with radius 200, a distance of exactly 200 counts as
                // inside, while 200.1 does not.
                if (distance <= fence.getRadius()) {
                    list.add(new Tracker(fence, 1, distance));
                }
            }
        }
        return list;
    }

    public double getDistance() {
        return distance;
    }

    public Fence getFence() {
        return fence;
    }
}
