package screen.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import display.ScreenConfig;

/** The flags a screen gets from its aspect ratio, and what a window that does not fill it keeps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "port")
public class ScreenAspectHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static ScreenConfig config(int width, int height, int flags) {
        ScreenConfig config = new ScreenConfig();
        config.size.set(width, height);
        config.flags = flags;
        return config;
    }

    private int flagsFor(int width, int height) {
        ScreenConfig config = config(width, height, 0x40);
        ScreenConfig result = ScreenAspectHelper.resolveScreenRatio(config, context, new Point(width, height));
        assertSame(config, result);
        return result.flags;
    }

    @Test
    public void eachRatioBandGetsItsOwnFlagsReplacingTheOldOnes() {
        assertEquals(8193, flagsFor(1080, 1920)); // 16:9, 1.778
        assertEquals(8194, flagsFor(1200, 1600)); // 4:3, 1.333
        assertEquals(8196, flagsFor(1080, 2400)); // 20:9, any other ratio
        assertEquals(8196, flagsFor(1000, 1000));
    }

    @Test
    public void aLandscapeFourThreeScreenHasItsOwnFlags() {
        ScreenConfig config = config(1600, 1200, 0);
        // a portrait window that fills the screen turned the other way
        assertEquals(8195, ScreenAspectHelper.resolveScreenRatio(config, context, new Point(1200, 1600)).flags);
    }

    @Test
    public void aWindowThatDoesNotFillTheScreenOnlyLosesBit0x2000() {
        ScreenConfig config = config(1080, 2400, 8196 | 0x40);
        ScreenAspectHelper.resolveScreenRatio(config, context, new Point(1080, 1200));
        assertEquals(4 | 0x40, config.flags);
    }

    @Test
    public void aScreenOfNoWidthResetsTheFlags() {
        ScreenConfig config = config(0, 0, 8193);
        ScreenAspectHelper.resolveScreenRatio(config, context, new Point(0, 0));
        assertEquals(0, config.flags);
    }
}
