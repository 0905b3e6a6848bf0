package com.miui.dalmedor.util;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Closing, copying and deleting without the ceremony; failures to close are only logged.
 */
public class ExceptionUtils {
    protected ExceptionUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException | RuntimeException e) {
            Logger.w("close failed", e);
        }
    }

    public static void closeDescriptorQuietly(ParcelFileDescriptor descriptor) {
        closeQuietly(descriptor);
    }

    /**
     * Deletes the file, or the directory with all it holds.
     */
    public static void deleteRecursively(File file) throws IOException {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }

    public static void delete(File file) throws IOException {
        deleteRecursively(file);
    }

    /**
     * Writes the whole stream into the file, replacing what it held.
     */
    public static void copyToFile(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        }
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }
}
