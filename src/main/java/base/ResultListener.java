package base;

import android.os.Bundle;

/**
 * Gets a model's results: a code and a bundle with the data.
 */
public interface ResultListener {
    void onResult(int code, Bundle data);
}
