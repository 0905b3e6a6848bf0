/*
 * Loads typefaces from the app's assets and caches one per FontType in a static map. Each font
 * file is read only on its first request, and later calls return the same Typeface object.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontLoader {
    public enum FontType {
        NORMAL("fonts/miui_digit_normal.ttf"),
        JINRONG01_BOLD("fonts/miui_jinrong01_bold.ttf"),
        SEMI_BOLD("fonts/Mitype-SemiBold.otf");


        private String mTTF;

        FontType(String ttf) {
            this.mTTF = ttf;
        }

        public int toInt() {
            return ordinal();
        }

        public String getFontFile() {
            return mTTF;
        }

        /**
         * Inverse of toInt for the three constants; any value other than 1 or 2 falls back to
         * NORMAL.
         */
        public static FontType fromInt(int value) {
            switch (value) {
                case 0:
                default:
                    return NORMAL;
                case 1:
                    return JINRONG01_BOLD;
                case 2:
                    return SEMI_BOLD;
            }
        }
    }

    /**
     * Shared by all callers and never cleared, so loaded typefaces stay for as long as the class
     * is loaded.
     */
    private static HashMap<FontType, Typeface> typefaceCache = new HashMap<>();

    public static Typeface loadTypeface(Context context, FontType type) {
        Typeface typeface = typefaceCache.get(type);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), type.getFontFile());
            typefaceCache.put(type, typeface);
        }
        return typeface;
    }
}
