/*
 * Renders text as Code 128 barcode or QR code bitmaps with ZXing, drawing dark modules opaque
 * black on a background colour the caller chooses. Both encoders write a zero-margin BitMatrix,
 * which matrixToBitmap turns pixel by pixel into an ARGB_8888 bitmap. A QR code can then get a
 * logo drawn over its centre at one sixth of the code width, and the high error-correction default
 * leaves room for that covered area. Empty content or an encoder failure gives null.
 */
package com.miui.dalmedor.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class CodeBitmaps {

    /**
     * Returns a new bitmap with the logo on top. When there is no usable logo, or drawing fails,
     * it returns the given bitmap unchanged, so callers compare the result with their input to
     * decide whether the input can be recycled.
     */
    private static Bitmap overlayLogo(
            Bitmap codeBitmap, int codeWidth, int codeHeight, Bitmap logoBitmap) {
        if (logoBitmap == null || logoBitmap.isRecycled()) {
            return codeBitmap;
        }
        int logoWidth = logoBitmap.getWidth();
        int logoHeight = logoBitmap.getHeight();
        // Scales the logo to a sixth of the code width. For example, a 600 px code and a 200 px
        // logo give 600/6/200 = 0.5, so the logo draws 100 px wide.
        float scale = codeWidth / 6f / logoWidth;
        Bitmap mutableQrCode = null;
        try {
            mutableQrCode = Bitmap.createBitmap(codeWidth, codeHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mutableQrCode);
            canvas.drawBitmap(codeBitmap, 0, 0, null);
            // Scaling about the code's centre and then drawing the logo at centred, unscaled
            // coordinates keeps the scaled logo centred as well.
            canvas.scale(scale, scale, codeWidth / 2, codeHeight / 2);
            canvas.drawBitmap(
                    logoBitmap, (codeWidth - logoWidth) / 2, (codeHeight - logoHeight) / 2, null);
            canvas.save();
            // Reached only when every drawing step succeeded, so a failure returns the plain code.
            codeBitmap = mutableQrCode;
        } catch (Exception e) {
            Logger.exception("Add logo to qrCode failed", e);
        }
        return codeBitmap;
    }

    public static Bitmap createBarCode(String content, int width, int height, int bgColor) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            Map<com.google.zxing.EncodeHintType, Object> hints = new HashMap<>();
            // Zero margin means the bitmap has no quiet zone; any white space around the code has
            // to come from the surrounding layout.
            hints.put(com.google.zxing.EncodeHintType.MARGIN, 0);
            BitMatrix bitMatrix =
                    new com.google.zxing.MultiFormatWriter()
                            .encode(content, com.google.zxing.BarcodeFormat.CODE_128, width, height, hints);
            return matrixToBitmap(bitMatrix, bgColor);
        } catch (com.google.zxing.WriterException e) {
            Logger.exception("failed to create bar code", e);
        }
        return null;
    }

    private static Bitmap matrixToBitmap(BitMatrix matrix, int bgColor) {
        int w = matrix.getWidth(), h = matrix.getHeight();
        // Pixels are stored row-major, so the pixel at (x, y) sits at index y * w + x.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                if (matrix.get(x, y)) {
                    pixels[y * w + x] = 0xff000000;
                } else {
                    pixels[y * w + x] = bgColor;
                }
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Same as createQrCodeWithLevel with ErrorCorrectionLevel.H as the level.
     */
    public static Bitmap createQrCode(
            String content, int width, int height, Bitmap logoBitmap, int bgColor) {
        return createQrCodeWithLevel(
                content, width, height, logoBitmap, bgColor, ErrorCorrectionLevel.H);
    }

    public static Bitmap createQrCodeWithLevel(
            String content,
            int width,
            int height,
            Bitmap logoBitmap,
            int bgColor,
            ErrorCorrectionLevel level) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        Map<com.google.zxing.EncodeHintType, Object> hints = new HashMap<>();
        hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(com.google.zxing.EncodeHintType.ERROR_CORRECTION, level);
        hints.put(com.google.zxing.EncodeHintType.MARGIN, 0);
        try {
            BitMatrix bitMatrix =
                    new com.google.zxing.MultiFormatWriter()
                            .encode(content, com.google.zxing.BarcodeFormat.QR_CODE, width, height, hints);
            // The matrix can be larger than requested when the code needs more modules than that
            // size allows, so the bitmap and logo use the matrix's real size.
            width = bitMatrix.getWidth();
            height = bitMatrix.getHeight();
            Bitmap matrixBitmap = matrixToBitmap(bitMatrix, bgColor);
            // overlay logo
            Bitmap outBitmap = overlayLogo(matrixBitmap, width, height, logoBitmap);
            // A different bitmap means the logo step made a copy, so the plain one can be freed
            // now. When the same bitmap comes back it is the result and must not be recycled.
            if (matrixBitmap != outBitmap) {
                matrixBitmap.recycle();
            }
            return outBitmap;
        } catch (com.google.zxing.WriterException e) {
            Logger.exception("failed to create QR code", e);
        }
        return null;
    }
}
