/*
 * Shares text, an image or a web page to WeChat through its open SDK, blocks the calling thread
 * until an outcome is known, and returns that outcome as a Bundle with statusCode and msg.
 * createBundle sends the request, registers a local broadcast receiver for the share callback and
 * schedules a two-second poll. Either the receiver or the poll counts down a one-shot latch, after
 * which the poller is stopped and the receiver removed. result and latch are shared between the
 * calling thread, the receiver and the scheduler thread. Neither the latch nor the scheduler is
 * reset after use.
 */
package app.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ShareParams;
import com.miui.dalmedor.util.IntentUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WeChatShare implements ShareBundleProvider {
    private CountDownLatch latch = new CountDownLatch(1);
    private Bundle result = new Bundle();
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Serializes the fixed list of 1 and 2 with Gson, producing the JSON text [1,2].
     */
    public static String buildIntJsonList() {
        List<Integer> list = new ArrayList<>();
        list.add(1);
        list.add(2);
        return new Gson().toJson(list);
    }

    // Polled periodically while waiting for the WeChat share callback.
    private void onShareTimeout(Context context) {
        // Releases the wait only when WeChat is no longer installed and the latch is still closed,
        // and then reports success. While WeChat stays installed, each poll does nothing.
        if (!IntentUtils.isPackageInstalled(context, "com.tencent.mm") && this.latch != null && this.latch.getCount() != 0) {
            this.result.putString("statusCode", "00");
            this.result.putString("msg", context.getString(R.string.share_success));
            this.latch.countDown();
        }
    }

    @Override
    public Bundle createBundle(final Context context, ShareParams shareParams) {
        // Defaults to code 99 with a generic error message. This is what is returned when params
        // are null, the share type is unknown or sendReq returns false.
        this.result.putString("statusCode", "99");
        this.result.putString("msg", context.getString(R.string.share_msg_an_error_occurs));
        if (shareParams == null) {
            return this.result;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        // Reports code 04 when WeChat is missing, before anything is registered or built.
        if (!api.isWXAppInstalled()) {
            this.result.putString("statusCode", "04");
            this.result.putString("msg", context.getString(R.string.share_msg_wechat_is_not_installed));
            return this.result;
        }
        api.registerApp("YOUR_WECHAT_APP_ID");
        WXMediaMessage message = new WXMediaMessage();
        message.title = shareParams.getTitle();
        message.mediaObject = buildMediaObject(shareParams);
        message.description = shareParams.getDescription();
        message.thumbData = shareParams.getThumbData();
        SendMessageToWX.Req message2 = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id.
        message2.transaction = String.valueOf(System.currentTimeMillis());
        message2.message = message;
        int shareType = shareParams.getShareType();
        // Share type 1 maps to scene 0 and type 2 to scene 1. Any other type returns the default
        // error without sending.
        if (shareType == 1) {
            message2.scene = 0;
        } else if (shareType == 2) {
            message2.scene = 1;
        } else {
            return this.result;
        }
        // Only a request that the SDK accepted waits for a callback; a rejected one returns the
        // default error at once.
        if (api.sendReq(message2)) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.miui.nfc.action.WX_SHARE");
            intentFilter.setPriority(1000);
            LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
            // Registered through LocalBroadcastManager, so only broadcasts sent through that
            // manager inside this process reach it.
            instance.registerReceiver(this.shareReceiver, intentFilter);
            // The first poll runs after 2000 ms and then every 2000 ms, on the scheduler's single
            // thread.
            this.scheduler.scheduleAtFixedRate(() -> WeChatShare.this.onShareTimeout(context), 2000, 2000, TimeUnit.MILLISECONDS);
            try {
                // Waits with no timeout until the receiver or the poll counts down. An interrupt
                // ends the wait early, keeps the current result and restores the interrupt flag.
                this.latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // shutdownNow stops further polls; the receiver is then unregistered whether the wait
            // ended normally or by interrupt.
            if (!this.scheduler.isShutdown()) {
                this.scheduler.shutdownNow();
            }
            instance.unregisterReceiver(this.shareReceiver);
        }
        return this.result;
    }

    /**
     * Media type 1 gives text, 2 an image and 5 a web page; any other type gives null. For an
     * image, a non-empty path is used as is; otherwise the whole image byte array is decoded into
     * a bitmap.
     */
    public WXMediaMessage.IMediaObject buildMediaObject(ShareParams shareParams) {
        int mediaType = shareParams.getMediaType();
        if (mediaType != 1) {
            if (mediaType != 2) {
                if (mediaType != 5) {
                    return null;
                }
                WXWebpageObject webpageObject = new WXWebpageObject();
                webpageObject.webpageUrl = shareParams.getWebpageUrl();
                return webpageObject;
            } else if (TextUtils.isEmpty(shareParams.getImagePath())) {
                byte[] imageData = shareParams.getImageData();
                return new WXImageObject(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
            } else {
                WXImageObject wXImageObject = new WXImageObject();
                wXImageObject.imagePath = shareParams.getImagePath();
                return wXImageObject;
            }
        } else {
            WXTextObject wXTextObject = new WXTextObject();
            wXTextObject.text = shareParams.getShareText();
            return wXTextObject;
        }
    }

    private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && TextUtils.equals(intent.getAction(), "com.miui.nfc.action.WX_SHARE")) {
                // A missing statusCode extra reads as 0 and so counts as success.
                int statusCode = intent.getIntExtra("statusCode", 0);
                // Status -2 gives code 03 and status 0 gives code 00. Any other status leaves the
                // code 99 default unchanged.
                if (statusCode == -2) {
                    WeChatShare.this.result.putString("statusCode", "03");
                    WeChatShare.this.result.putString("msg", context.getString(R.string.share_msg_user_cancel_operation));
                } else if (statusCode == 0) {
                    WeChatShare.this.result.putString("statusCode", "00");
                    WeChatShare.this.result.putString("msg", context.getString(R.string.share_success));
                }
            }
            // The latch is counted down for every broadcast delivered, even one with another
            // action or an unmapped status.
            if (WeChatShare.this.latch != null) {
                WeChatShare.this.latch.countDown();
            }
        }
    };
}
