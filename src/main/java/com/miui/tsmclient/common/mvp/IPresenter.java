package com.miui.tsmclient.common.mvp;

import android.content.Context;
import android.os.Bundle;

/**
 * A contract presenter's life: init with the screen's arguments, attach to the view on resume,
 * detach on pause, release on destroy. The models it subscribes to are released with it.
 */
public interface IPresenter<V extends IView> {
    void init(Context context, Bundle arguments);

    void attach(V view);

    void detach();

    void subscribe(IModel model);

    void unsubscribe(IModel model);

    void release();
}
