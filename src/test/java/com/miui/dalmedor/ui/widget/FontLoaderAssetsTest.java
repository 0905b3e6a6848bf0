package com.miui.dalmedor.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The fonts the card-number and amount fields ask for by name are in the app, and a stored style outside the known ones falls back to the normal digits. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FontLoaderAssetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyFontTypeLoadsFromTheAppsAssetsOnce() throws Exception {
        for (FontLoader.FontType type : FontLoader.FontType.values()) {
            context.getAssets().open(type.getFontFile()).close();
            Typeface typeface = FontLoader.loadTypeface(context, type);
            assertNotNull(type.name(), typeface);
            assertSame(typeface, FontLoader.loadTypeface(context, type));
        }
    }

    @Test
    public void storedStylesMapBackToTheirFontsAndUnknownOnesToNormal() {
        for (FontLoader.FontType type : FontLoader.FontType.values()) {
            assertSame(type, FontLoader.FontType.fromInt(type.toInt()));
        }
        assertEquals(FontLoader.FontType.NORMAL, FontLoader.FontType.fromInt(3));
        assertEquals(FontLoader.FontType.NORMAL, FontLoader.FontType.fromInt(-1));
        assertSame(FontLoader.loadTypeface(context, FontLoader.FontType.NORMAL),
                FontLoader.loadTypeface(context, FontLoader.FontType.fromInt(7)));
    }
}
