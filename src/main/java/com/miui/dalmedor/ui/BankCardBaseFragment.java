/*
 * Base for bank-card screens that splits setup into two subclass hooks. initViews runs with the
 * root view right after view creation, then initData runs once the host activity is created.
 */
package com.miui.dalmedor.ui;

import android.os.Bundle;
import android.view.View;

import com.miui.dalmedor.entity.BankCardInfo;

public abstract class BankCardBaseFragment<T extends BankCardInfo> extends BaseCardFragment<T> {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    protected abstract void initData();

    protected abstract void initViews(View view);

}
