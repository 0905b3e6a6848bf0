/*
 * Creates a ResultState from a fully qualified class name through its no-argument constructor.
 */
package com.miui.tsmclient.ui.result;

import com.miui.dalmedor.util.LogUtils;

public class ResultStateFactory {

    private ResultStateFactory() {}

    public static <T extends ResultState> T getResultState(String key) {
        ResultState state = null;
        try {
            // Any failure, such as an unknown class or one that is not a ResultState, is logged
            // and null is returned.
            state =  (ResultState) Class.forName(key).newInstance();
        } catch (Exception e) {
            LogUtils.e("getResultState failed.", e);
        }
        return (T) state;
    }
}
