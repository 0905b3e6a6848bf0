/*
 * Base for bank-card fragments that calls subclass hooks in a fixed order: initView once the view
 * exists, then initActionBar once the activity is created.
 */
package com.miui.tsmclient.ui;

import android.os.Bundle;
import android.view.View;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.ui.BaseCardFragment;

public abstract class BaseMiPayFragment<T extends BankCardInfo> extends BaseCardFragment<T> {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
    }

    /**
     * Called after the superclass has handled onViewCreated.
     */
    protected abstract void initView(View view);

    protected abstract void initActionBar();

}
