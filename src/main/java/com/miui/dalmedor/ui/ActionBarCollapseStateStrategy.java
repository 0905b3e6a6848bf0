/*
 * Supplies the collapsed-state action bar config: a new config with animation turned off and
 * alignment set to 0, whatever the arguments are.
 */
package com.miui.dalmedor.ui;

import actionbar.layout.ActionBarConfig;
import actionbar.ActionBarInfo;
import actionbar.layout.ConfigProvider;

import miuix.appcompat.app.ActionBar;

public class ActionBarCollapseStateStrategy implements ConfigProvider {

    @Override
    public ActionBarConfig config(ActionBar actionBar, ActionBarInfo info) {
        ActionBarConfig config = new ActionBarConfig();
        config.animated = false;
        config.alignment = 0;

        return config;
    }
}
