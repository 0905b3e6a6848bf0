/*
 * Holds the shadow parameters that ShadowDrawer reads: two colours chosen by dark mode, offsets
 * and blur radius before density scaling, a scale, a blur style and an enabled flag. The builder
 * changes a single instance and build returns that same instance. Setters called after build
 * therefore still change the built style.
 */
package ui.shadow;

import android.graphics.BlurMaskFilter;

import androidx.annotation.NonNull;

import effect.BlurEffect;

public class ShadowStyle {
    boolean enabled = true;
    int ambientColor;
    int spotColor;
    float offsetX;
    float offsetY;
    float blurRadius;
    BlurMaskFilter.Blur blurStyle;
    float scale;

    ShadowStyle(float blurRadius) {
        this(blurRadius, BlurMaskFilter.Blur.NORMAL);
    }

    ShadowStyle(float blurRadius, BlurMaskFilter.Blur blurStyle) {
        // Defaults are a black ambient and a white spot colour at the same low alpha, no offset
        // and scale 1.
        this(0x0D000000, 0x0DFFFFFF, 0f, 0f, blurRadius, 1f, blurStyle);
    }

    ShadowStyle(int ambientColor, int spotColor, float offsetX, float offsetY, float blurRadius, float scale, BlurMaskFilter.Blur blurStyle) {
        this.ambientColor = ambientColor;
        this.spotColor = spotColor;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.blurRadius = blurRadius;
        this.scale = scale;
        this.blurStyle = blurStyle;
    }

    public static class ShadowStyleBuilder {
        private final ShadowStyle style;

        public ShadowStyleBuilder(float blurRadius) {
            style = new ShadowStyle(blurRadius);
        }

        public ShadowStyleBuilder(@NonNull BlurEffect.BlurParams params) {
            // Both colours come from params.color, so the shadow colour does not change with dark
            // mode.
            style = new ShadowStyle(params.color, params.color, params.offsetX, params.offsetY, params.blurRadius, params.scale, BlurMaskFilter.Blur.NORMAL);
        }

        public ShadowStyle build() {
            return style;
        }

        public ShadowStyleBuilder setEnabled(boolean enabled) {
            style.enabled = enabled;
            return this;
        }

        public ShadowStyleBuilder setColors(int ambientColor, int spotColor) {
            style.ambientColor = ambientColor;
            style.spotColor = spotColor;
            return this;
        }

        public ShadowStyleBuilder setScale(float scale) {
            style.scale = scale;
            return this;
        }

        /**
         * Offsets are stored as given; ShadowDrawer passes them through MathUtils.scaleByDensity.
         */
        public ShadowStyleBuilder setOffsetX(int offsetX) {
            style.offsetX = offsetX;
            return this;
        }

        public ShadowStyleBuilder setOffsetY(int offsetY) {
            style.offsetY = offsetY;
            return this;
        }
    }
}
