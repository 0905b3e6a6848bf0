/*
 * Builds full image URLs from a partial path, either as a direct download or as a thumbnail whose
 * format, size and quality are encoded as a path segment. ImageSpec describes the thumbnail and
 * turns itself into a segment such as "webp/w300h200q80". buildImageUrl falls back to the download
 * base when there is no spec or the spec is invalid. joinUrl joins the pieces with a single slash.
 */
package com.miui.dalmedor.util;

import android.text.TextUtils;

public class ImageUrls {

    private static String thumbnailBaseUrl = "https://images.example/mfc/thumbnail/";
    private static String downloadBaseUrl = "https://images.example/mfc/download/";

    public static class ImageSpec {
        private int width = 0;
        private int height = 0;
        private int longSide = 0;
        /**
         * Default quality, which every parameter string ends with as "q80" unless changed.
         */
        private int quality = 80;
        // 缩放方式：0 长边，1 宽，2 高，3 宽和高
        private int resizeMode;
        // 图片格式：0 jpeg，1 png，2 webp
        private int format;

        /**
         * 按宽高创建图片规格
         *
         * @param width 宽度
         * @param height 高度
         * @param format 图片格式
         */
        public static ImageSpec create(int width, int height, int format) {
            // Always sets resize mode 3 (width and height), so both sizes must be positive for the
            // spec to be valid.
            ImageSpec spec = new ImageSpec();
            spec.width = width;
            spec.height = height;
            spec.resizeMode = 3;
            spec.format = format;
            return spec;
        }

        /**
         * Valid when the format is 0, 1 or 2 and the size field the resize mode uses is positive.
         * For example, mode 3 with width 300 and height 0 is invalid.
         */
        public boolean isValid() {
            if (format != 0 && format != 1 && format != 2) {
                return false;
            }
            if (resizeMode == 0 && longSide > 0) {
                return true;
            } else if (resizeMode == 1 && width > 0) {
                return true;
            } else if (resizeMode == 2 && height > 0) {
                return true;
            } else if (resizeMode == 3 && width > 0 && height > 0) {
                return true;
            }
            return false;
        }

        /**
         * For example, create(300, 200, 2) gives "webp/w300h200q80", and an invalid spec gives
         * null.
         */
        String buildParamString() {
            if (!isValid()) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            if (format == 0) {
                builder.append("jpeg");
            } else if (format == 1) {
                builder.append("png");
            } else if (format == 2) {
                builder.append("webp");
            }
            builder.append("/");
            if (resizeMode == 0) {
                builder.append("l" + longSide);
            } else if (resizeMode == 1) {
                builder.append("w" + width);
            } else if (resizeMode == 2) {
                builder.append("h" + height);
            } else if (resizeMode == 3) {
                builder.append("w" + width);
                builder.append("h" + height);
            }
            builder.append("q" + quality);
            return builder.toString();
        }
    }

    public static final String buildImageUrl(String partialUrl, ImageSpec spec) {
        if (spec == null) {
            // Without a spec, the image is fetched at full size from the download base.
            return joinUrl(downloadBaseUrl, partialUrl);
        } else {
            String imageParams = spec.buildParamString();
            if (TextUtils.isEmpty(imageParams)) {
                return joinUrl(downloadBaseUrl, partialUrl);
            } else {
                // A thumbnail URL is the thumbnail base, then the parameter segment, then the
                // partial path.
                return joinUrl(joinUrl(thumbnailBaseUrl, imageParams), partialUrl);
            }
        }
    }

    /**
     * If either side is empty, the other is returned unchanged. Otherwise one trailing slash on
     * base and one leading slash on append are dropped before joining, so "a/" and "/b.png" give
     * "a/b.png".
     */
    private static String joinUrl(String base, String append) {
        if (TextUtils.isEmpty(base)) {
            return append;
        }
        if (TextUtils.isEmpty(append)) {
            return base;
        }
        if (base.charAt(base.length() - 1) == '/') {
            base = base.substring(0, base.length() - 1);
        }
        if (append.charAt(0) == '/') {
            append = append.substring(1);
        }
        StringBuilder b = new StringBuilder();
        b.append(base);
        b.append("/");
        b.append(append);
        return b.toString();
    }
}
