package com.miui.dalmedor.geofence;

import java.util.List;

/**
 * A fence with its transition type and distance; getInsideFence sorts these by distance.
 */
public class Tracker {
    private final Fence fence;
    private final int transitionType;
    private final double distance;

    public Tracker(Fence fence, int transitionType, double distance) {
        this.fence = fence;
        this.transitionType = transitionType;
        this.distance = distance;
    }

    public static List<Tracker> queryStatuses(FenceMap fenceMap, double[] center, Fence refFence) {
        return null;
    }

    public double getDistance() {
        return distance;
    }

    public Fence getFence() {
        return fence;
    }
}
