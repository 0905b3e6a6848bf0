package app.remote;

import android.os.Parcelable;
import android.text.TextUtils;

import app.evreza.base.DkfUtils;

import com.dalmedor.smartcard.Coder;

import java.util.List;

/**
 * Byte and list encodings of the ICCOA key-framework calls: ids as hex text, capability and access
 * level lists as one comma-separated string, parcelables from the framework's process copied into
 * this app's classes.
 */
public class ByteUtils {
    private ByteUtils() {
    }

    /** Hex text of the bytes; null gives "". */
    public static String toHexString(byte[] bytes) {
        return Coder.bytesToHexString(bytes);
    }

    /** The items joined with ","; null or empty gives "". */
    public static String encodeList(List<String> items) {
        return items == null ? "" : TextUtils.join(",", items);
    }

    /** The parcelable re-read through the creator of this app's class of the same layout. */
    public static <T extends Parcelable> T parseParcelable(Parcelable parcelable, Parcelable.Creator<T> creator) {
        return DkfUtils.copyParcelable(parcelable, creator);
    }
}
