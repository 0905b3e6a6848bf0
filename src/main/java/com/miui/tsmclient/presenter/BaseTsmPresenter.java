package com.miui.tsmclient.presenter;

import mvp.BaseView;

/**
 * Shared base for this package's presenters. It adds nothing to Presenter.
 */
public class BaseTsmPresenter<T extends BaseView> extends Presenter<T> {
}
