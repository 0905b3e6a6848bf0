/*
 * Turns bitmaps into Base64 text under a byte limit. When asked, it also saves the bitmap as a PNG
 * in the cache directory and publishes that file to the device gallery. Publishing inserts a
 * MediaStore row marked pending under DCIM, copies the file bytes into it, then clears the pending
 * flag with an update.
 */
package com.miui.dalmedor.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import bitmap.BitmapCompressor;

public class ImageFileUtils {
    /**
     * Compresses at quality 100, then 90, 80 and so on until the bytes fit. The limit applies to
     * the raw bytes, so the Base64 text, which DEFAULT also wraps with line breaks, comes out
     * about a third longer.
     */
    public static String encodeBitmapToBase64Limited(Bitmap bitmap, int maxBytesSize) {
        int quality = 100;
        byte[] bytes;
        do {
            bytes = BitmapCompressor.compress(bitmap, quality);
            quality -= 10;
        } while (bytes.length > maxBytesSize);
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    private static void copyFileToMediaUri(
            Context context, ContentResolver contentResolver, File file, Uri uri) throws IOException {
        // Bytes are written only when the app targets Android Q or later. Otherwise the inserted
        // row gets no file content.
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
            OutputStream outputStream = contentResolver.openOutputStream(uri, "w");
            Files.copy(file.toPath(), outputStream);
            outputStream.close();
        }
    }

    /**
     * IS_PENDING 1 keeps the new item hidden from other apps until it is cleared. SIZE is 0 if the
     * file does not exist.
     */
    public static ContentValues buildImageContentValues(File file, long currentTime) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        values.put(MediaStore.Images.Media.TITLE, file.getName());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, currentTime);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, currentTime);
        values.put(MediaStore.Images.Media.DATE_ADDED, currentTime);
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        values.put(MediaStore.Images.Media.SIZE, file.length());

        return values;
    }

    /**
     * A null or empty name becomes the current time in milliseconds plus ".PNG". Only ".PNG" and
     * ".png" count as present, so "card" becomes "card.PNG" while "card.Png" becomes
     * "card.Png.PNG".
     */
    public static String ensurePngSuffix(String imageName) {
        if (TextUtils.isEmpty(imageName))
            return System.currentTimeMillis() + ".PNG";

        if (!imageName.endsWith(".PNG") && !imageName.endsWith(".png")) {
            imageName = imageName + ".PNG";
        }

        return imageName;
    }

    /**
     * 需要时将bitmap保存到本地相册，并返回压缩之后的base64；context或bitmap为空时返回null
     */
    public static String saveBitmapAndEncode(Context context, Bitmap bitmap, String imageName, boolean pictureNeedSave) {
        if (context == null || bitmap == null) return null;
        // Without saving, only the encoding is done, with a limit of 1048576 bytes.
        if (!pictureNeedSave) return ImageFileUtils.encodeBitmapToBase64Limited(bitmap, 1048576);

        final File dir = context.getCacheDir();
        File file = new File(dir, ensurePngSuffix(imageName));
        // The stream is closed by try-with-resources. A failed write is only logged, and gallery
        // insertion still goes ahead with whatever file exists.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (Exception e) {
            Logger.error("save bitmap to PNG", e);
        }

        // The gallery Uri is discarded, and the returned Base64 comes from the bitmap, not from
        // the saved file.
        ImageFileUtils.insertImageToGallery(context, file.getAbsolutePath());
        return ImageFileUtils.encodeBitmapToBase64Limited(bitmap, 1048576);
    }

    /**
     * The same values are reused for the update, with only IS_PENDING switched to 0. Any exception
     * in the insert, copy or update step is printed and turns the result into null.
     */
    public static Uri insertImageToGallery(Context context, String filePath) {
        Uri insertUri = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            File file = new File(filePath);
            ContentValues values = ImageFileUtils.buildImageContentValues(file, System.currentTimeMillis());
            insertUri = contentResolver.insert(
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            ImageFileUtils.copyFileToMediaUri(context, contentResolver, file, insertUri);
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            contentResolver.update(insertUri, values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            insertUri = null;
        }
        return insertUri;
    }
}
