// Stands in for the device's TEE signing service (signs device data with the key kept in the trusted execution environment).
package security;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * The host has no trusted execution environment, so every request is answered at once as failed
 * (booleanResult false, with the error code and message the signing service reports).
 */
public class TeeSignClient {
    public static final int ERROR_NO_TEE = -1;

    private TeeSignClient() {
    }

    public static Future<Bundle> sign(Context context, String data, Bundle options) {
        Bundle result = new Bundle();
        result.putBoolean("booleanResult", false);
        result.putInt("errorCode", ERROR_NO_TEE);
        result.putString("errorMessage", "no trusted execution environment on this device");
        return CompletableFuture.completedFuture(result);
    }
}
