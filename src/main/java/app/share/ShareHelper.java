/*
 * Keeps one process-wide helper that turns share parameters into a Bundle through WeChatShare.
 * getInstance stores the application context of the first caller behind a weak reference, and
 * buildShareBundle reads it back on each call.
 */
package app.share;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.ShareParams;

import java.lang.ref.WeakReference;

public class ShareHelper {
    private static volatile ShareHelper instance;
    //弱引用
    private WeakReference<Context> contextRef;

    private ShareHelper(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Double-checked locking on the volatile field creates the instance once; later calls ignore
     * cxt.
     */
    public static ShareHelper getInstance(Context cxt) {
        if (instance == null) {
            synchronized (ShareHelper.class) {
                if (instance == null) {
                    instance = new ShareHelper(cxt.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 构建分享内容
     *
     * @param shareParams 需要分享的参数
     * @return Bundle对象
     */
    public Bundle buildShareBundle(ShareParams shareParams) {
        Bundle bundle = new Bundle();
        //分享类型不是1或2时，直接返回
        if ((shareParams.getShareType() != 1) && (shareParams.getShareType() != 2)) {
            return bundle;
        }
        Context cxt = contextRef.get();
        // If the context has been garbage collected, an empty Bundle is returned.
        if (cxt == null) {
            return bundle;
        }
        WeChatShare weChatShare = new WeChatShare();
        bundle = weChatShare.createBundle(cxt, shareParams);
        return bundle;
    }
}
