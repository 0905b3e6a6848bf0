package com.miui.tsmclient.util;

import com.miui.dalmedor.util.ImageUrlUtil;

/**
 * Image addresses under the name part of the callers use; it is {@link ImageUrlUtil}.
 */
public final class UrlUtils extends ImageUrlUtil {
    private UrlUtils() {
    }
}
