package com.miui.tsmclient.common.mvp;

/**
 * A model a contract presenter subscribes to; released with the presenter.
 */
public interface IModel {
    void release();
}
