package com.miui.dalmedor.util;

/**
 * Image addresses under the name part of the callers use; it is {@link ImageUrlUtil}.
 */
public final class ImageUrlUtils extends ImageUrlUtil {
    private ImageUrlUtils() {
    }
}
