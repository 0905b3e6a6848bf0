/*
 * Contract for an auth provider: startAuth begins a flow, handleResult interprets its returned
 * Bundle, and release frees resources.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Delegate for authentication tools
 * 鉴权工具代理类
 */
public interface AuthDelegate {

    Bundle handleResult(Context context, Bundle result);

    void startAuth(Activity activity, String info, Bundle extras);

    void release();
}
