/*
 * Supplies the expanded-state action bar config: a new config with every field left at its
 * default, ignoring both arguments.
 */
package com.miui.dalmedor.ui;

import actionbar.layout.ActionBarConfig;
import actionbar.ActionBarInfo;
import actionbar.layout.ConfigProvider;

import miuix.appcompat.app.ActionBar;

public class ActionBarExpandStateStrategy implements ConfigProvider {

    @Override
    public ActionBarConfig config(ActionBar actionBar, ActionBarInfo info) {
        ActionBarConfig config = new ActionBarConfig();

        return config;
    }
}
