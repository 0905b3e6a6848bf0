/*
 * Pairs a presenter that loads a cache, optionally forced, with a view that is told when loading
 * starts, succeeds or fails with a code and message.
 */
package com.miui.tsmclient.presenter;

import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.tsmclient.common.mvp.IView;

public interface CacheLoaderContract {

    interface Presenter extends IPresenter<View> {

        void load(boolean force);

    }

    interface View extends IView {

        void onLoadStart();

        void onLoadSuccess();

        void onLoadFailed(int errorCode, String message);

    }

}
