/*
 * A Glide bitmap transformation that ignores the requested output size and produces a fixed-size
 * card image. The source is scaled to 70x44 dp, clipped to a rounded rectangle with an 8 dp
 * radius, and outlined with a white-to-translucent gradient stroke, all inset by 6 dp of padding
 * inside a pooled bitmap. The stored context is used only to convert dp values to pixels for the
 * current density.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public class CardTransformation extends BitmapTransformation {
    private final Context context;

    public CardTransformation(Context context) {
        this.context = context;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key is a constant string, so every instance shares one disk cache key whatever its
        // context.
        messageDigest.update("cardTransformation".getBytes());
    }

    // Draws the card art with rounded corners and a gradient border inside a padded bitmap.
    @Override
    protected Bitmap transform(
            @NonNull BitmapPool bitmapPool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int cardWidth = DensityUtils.dp2px(context, 70);
        int cardHeight = DensityUtils.dp2px(context, 44);
        int cardRadius = DensityUtils.dp2px(context, 8);
        float borderWidth = DensityUtils.dp2px(context, 0.6f);
        int padding = DensityUtils.dp2px(context, 6);

        // Padding is added on both sides. For example, at density 3 the card is 210x132 px with 18
        // px padding, which gives a 246x168 px bitmap.
        int newWidth = cardWidth + padding * 2;
        int newHeight = cardHeight + padding * 2;

        Bitmap newBitmap = bitmapPool.get(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        Bitmap scaledCardArt = Bitmap.createScaledBitmap(toTransform, cardWidth, cardHeight, true);

        Path path = new Path();
        RectF rect = new RectF(padding, padding, cardWidth + padding, cardHeight + padding);
        path.addRoundRect(rect, cardRadius, cardRadius, Path.Direction.CW);
        // save and restore limit the rounded clip to the card art, so the border drawn afterwards
        // is not clipped.
        canvas.save();
        canvas.clipPath(path);
        canvas.drawBitmap(scaledCardArt, padding, padding, null);
        canvas.restore();

        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        int[] colors = {Color.parseColor("#FFFFFF"), Color.parseColor("#4DFFFFFF")};
        // The vertical gradient runs from opaque white to white with alpha 0x4D, which is about
        // 30%.
        Shader shader = new LinearGradient(0, 0, 0, cardHeight, colors, null, Shader.TileMode.CLAMP);
        borderPaint.setShader(shader);
        borderPaint.setAntiAlias(true);
        // A stroke is centered on its path, so the rectangle is inset by half the stroke width to
        // keep the border inside the card. At density 3, a 0.6 dp stroke is 1.8 px, which gives a
        // 0.9 px inset.
        RectF borderRect = new RectF(padding + borderWidth / 2, padding + borderWidth / 2,
                cardWidth + padding - borderWidth / 2, cardHeight + padding - borderWidth / 2);
        canvas.drawRoundRect(borderRect, cardRadius, cardRadius, borderPaint);

        if (newBitmap != toTransform) {
            bitmapPool.put(newBitmap);
        }
        return newBitmap;
    }
}
