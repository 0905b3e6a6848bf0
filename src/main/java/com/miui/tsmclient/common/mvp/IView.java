package com.miui.tsmclient.common.mvp;

/**
 * A screen a contract presenter is attached to.
 */
public interface IView {
}
