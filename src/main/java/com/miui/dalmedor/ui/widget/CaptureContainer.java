/*
 * Renders this container and its children into a white-backed bitmap on demand, and keeps the
 * string that ImageFileUtils returns for it, readable through getLastImageData.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.ImageFileUtils;

public class CaptureContainer extends FrameLayout {
    private String lastImageData;

    public CaptureContainer(@NonNull Context context) {
        super(context);
    }

    public CaptureContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CaptureContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void captureImage(boolean saveToFile) {
        int w = getWidth();
        int h = getHeight();
        // A view with no size has nothing to draw, so the capture is skipped and the previous
        // result is kept.
        if (w == 0 || h == 0) {
            Log.e("CaptureContainer", "tried to capture image when content is invisible, operation aborted");
        } else {
            setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The white fill goes in first, so transparent areas come out white.
            canvas.drawColor(getResources().getColor(R.color.white, null));
            draw(canvas);
            lastImageData = ImageFileUtils.saveBitmapAndEncode(getContext(), bitmap, "captured", saveToFile);
            setDrawingCacheEnabled(false);
        }
    }

    /**
     * Null until a capture at nonzero size completes.
     */
    public String getLastImageData() {
        return this.lastImageData;
    }
}
