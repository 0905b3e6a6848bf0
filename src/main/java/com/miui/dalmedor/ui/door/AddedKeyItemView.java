/*
 * Callbacks through which the added-key presenter delivers a key list, or an error code with its
 * message.
 */
package com.miui.dalmedor.ui.door;

import com.miui.dalmedor.entity.KeyItems;

import mvp.BaseView;

public interface AddedKeyItemView  extends BaseView {
    void showKeyItems(KeyItems items);

    void showError(int type, String info);
}
