package bitmap;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/** A picture as JPEG bytes at a quality from 0 to 100. */
public class BitmapCompressor {

    private BitmapCompressor() {
    }

    public static byte[] compress(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, Math.max(0, Math.min(100, quality)), out);
        return out.toByteArray();
    }
}
