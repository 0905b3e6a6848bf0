package mvp;

import android.content.Context;
import android.os.Bundle;

/**
 * A presenter's life: init with the screen's arguments and saved state, attach to the view,
 * subscribe to the models whose results it shows, detach, release.
 */
public interface BasePresenter {
    void init(Context context, Bundle arguments, Bundle savedInstanceState);

    void attach(BaseView view);

    void detach();

    void onSaveInstanceState(Bundle outState);

    void subscribe(BaseModel model);

    void unsubscribe(BaseModel model);

    void release();
}
