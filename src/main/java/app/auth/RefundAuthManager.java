/*
 * Holds one activity weakly and one AuthDelegate chosen by setProvider, and forwards startAuth,
 * handleResult and release to it. Until setProvider picks a type with a delegate, every call does
 * nothing or returns null.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class RefundAuthManager {

    private WeakReference<Activity> activityRef;
    private AuthDelegate provider;

    public RefundAuthManager(Activity activity){
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Skips silently if the activity has already been collected.
     */
    public void startAuth(String info, Bundle extras){
        if(provider != null){
            Activity activity = activityRef.get();
            if(activity != null)
                provider.startAuth(activity, info, extras);
        }
    }

    public Bundle handleResult(Context context,Bundle result){
        if(provider != null){
            return provider.handleResult(context, result);
        }
        return  null;
    }

    public void setProvider(RefundAuthType type){
        provider = AuthDelegateFactory.create(type);
    }

    public void release(){
        if(provider != null){
            provider.release();
        }
    }
}
