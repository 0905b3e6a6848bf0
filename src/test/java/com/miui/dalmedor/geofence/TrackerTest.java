package com.miui.dalmedor.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

/**
 * Which stored fences the phone is inside when no location service answers for it (the card
 * switch after leaving a fence rests on this).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackerTest {
    /** One degree of latitude on the sphere the distances are worked out on, in metres. */
    private static final double METRES_PER_DEGREE = 6378137.0 * Math.PI / 180;

    private final Fence home = new Fence("AID_BUS", "home", "Home", 39.90, 116.30, 200, "poi-home");
    private final Fence office = new Fence("AID_BUS", "office", "Office", 39.95, 116.30, 300, "poi-office");
    private final Fence gate = new Fence("AID_DOOR", "gate", "Gate", 39.9012, 116.30, 200, "poi-gate");
    private FenceMap fenceMap;

    /** Fences kept only in the map: no location engine registers them. */
    private static class NoEngineStore implements FenceStore {
        public void init(Context context) {
        }

        public void restore(Map<String, List<FenceRecord>> fenceMap) {
        }

        public void add(FenceRecord record) {
        }

        public void register(FenceRecord record) {
        }

        public void unregister(FenceRecord record) {
        }

        public boolean isEnabled() {
            return true;
        }

        public FenceMap loadFenceMap() {
            return null;
        }

        public List<Tracker> getFenceStatuses(Context context, FenceMap fences, double[] center, Fence refFence) {
            return Tracker.queryStatuses(fences, center, refFence);
        }
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        fenceMap = FenceMap.load(context);
        FenceStore store = new NoEngineStore();
        fenceMap.addFence(context, store, home);
        fenceMap.addFence(context, store, office);
        fenceMap.addFence(context, store, gate);
    }

    @Test
    public void pointInsideOneFenceGivesThatFenceAsInside() {
        List<Tracker> inside = Tracker.queryStatuses(fenceMap, new double[]{39.95, 116.30}, null);

        assertEquals(1, inside.size());
        assertEquals(office, inside.get(0).getFence());
        assertEquals(0.0, inside.get(0).getDistance(), 0.01);
    }

    @Test
    public void overlappingFencesOfDifferentCardsAreBothInside() {
        // 100 m north of home: inside home (200 m) and inside gate (about 33 m away)
        double lat = 39.90 + 100 / METRES_PER_DEGREE;
        List<Tracker> inside = Tracker.queryStatuses(fenceMap, new double[]{lat, 116.30}, null);

        assertEquals(2, inside.size());
        for (Tracker each : inside) {
            assertTrue(each.getFence().equals(home) || each.getFence().equals(gate));
            assertTrue(each.getDistance() <= each.getFence().getRadius());
        }
    }

    @Test
    public void pointJustOutsideTheRadiusIsNotInside() {
        // 250 m south of home, whose radius is 200 m; the others are further away
        double lat = 39.90 - 250 / METRES_PER_DEGREE;
        assertTrue(Tracker.queryStatuses(fenceMap, new double[]{lat, 116.30}, null).isEmpty());
    }

    @Test
    public void theFenceJustLeftIsNotCountedAsInside() {
        // The exit was reported at the edge of home, still within its radius by the fix.
        double lat = 39.90 - 150 / METRES_PER_DEGREE;
        assertTrue(Tracker.queryStatuses(fenceMap, new double[]{lat, 116.30}, home).isEmpty());
        assertEquals(1, Tracker.queryStatuses(fenceMap, new double[]{lat, 116.30}, office).size());
    }
}
