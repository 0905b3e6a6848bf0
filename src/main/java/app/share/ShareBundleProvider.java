package app.share;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.ShareParams;

/**
 * Builds the share Bundle from a Context and the ShareParams to be shared.
 */
public interface ShareBundleProvider {

    /**
     * 创建分享参数
     *
     * @param context     上下文对象
     * @param shareParams 分享内容
     * @return 分享参数
     */
    Bundle createBundle(Context context, ShareParams shareParams);
}
