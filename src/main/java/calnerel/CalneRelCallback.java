/*
 * Receives the outcome of a sign query from a CalneRelTool.
 */
package calnerel;

import com.miui.dalmedor.entity.CalneRelResponse;

public interface CalneRelCallback {
    void onSignResult(CalneRelResponse response);

}
