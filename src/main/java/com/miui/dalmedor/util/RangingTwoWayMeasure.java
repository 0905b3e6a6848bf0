/*
 * Reads the whole content behind a content URI string as text through the content resolver and
 * returns it. On an IO error it logs and returns whatever was read so far, which may be empty.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

public class RangingTwoWayMeasure {
    public static String readText(Context ctx, String uriStr) {
        StringBuilder builder = new StringBuilder();
        ParcelFileDescriptor parcelFileDescriptor = null;
        FileInputStream fis = null;
        try {
            // Opened read-only; a null descriptor skips reading and yields an empty string.
            parcelFileDescriptor = ctx.getContentResolver().openFileDescriptor(Uri.parse(uriStr), "r");
            if (parcelFileDescriptor != null) {
                byte[] bytes = new byte[1024];
                fis = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                while (true) {
                    int n;
                    n = fis.read(bytes);
                    if (n != -1) {
                        // Each chunk of up to 1024 bytes is decoded on its own with the platform
                        // default charset.
                        builder.append(new String(bytes, 0, n));
                    } else {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            Logger.e("FileProviderHelper readFromFileProvider fail:", e);
        } finally {
            // The stream is closed before its descriptor, and both are closed even after a
            // failure.
            ExceptionUtils.closeQuietly(fis);
            ExceptionUtils.closeDescriptorQuietly(parcelFileDescriptor);
        }

        return builder.toString();
    }

}
