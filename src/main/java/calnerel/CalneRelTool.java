/*
 * Contract for a payment-app sign flow: launch opens the app and querySign reports the sign state.
 * The defaults accept any code, parse nothing, report available and release nothing.
 */
package calnerel;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.ui.ProgressFragment;

public interface CalneRelTool {

    void querySign(Context context, String cardType, String orderNo, CalneRelCallback callback);

    void launch(ProgressFragment fragment, Bundle data);

    default Bundle parseResult(Context context, Bundle data) {
        return null;
    }

    default boolean isRequestCodeValid(int requestCode) {
        return true;
    }

    default boolean isAvailable(Context context) {
        return true;
    }

    default void release() {
    }
}
