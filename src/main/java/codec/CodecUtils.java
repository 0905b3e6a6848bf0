package codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Text codings the app uses for what it stores and sends.
 */
public final class CodecUtils {
    private CodecUtils() {
    }

    /** The UTF-8 text whose Base64 form is given; null for null. */
    public static String decode(String base64) {
        if (base64 == null) {
            return null;
        }
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
