/*
 * Callbacks through which a repair run reports progress and its result.
 */
package tsm.autorepair;

import android.os.Bundle;

public interface AutoRepairListener {

    void navigateToResult(Bundle data);

    void onProblemChecked(String problem);

    void showChecking();
}
