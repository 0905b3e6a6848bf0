package com.miui.dalmedor.push;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.miui.dalmedor.entity.TradingRecordEvent;
import com.miui.dalmedor.entity.UpdateMifareCardEvent;
import com.miui.dalmedor.util.IntentSendUtils;
import com.miui.dalmedor.util.Logger;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import de.greenrobot.event.EventBus;

import java.net.URISyntaxException;
import java.util.List;

import app.push.PushManager;
import app.push.PushMessageHandler;

public class NPPushMessageReceiver extends PushMessageReceiver {

    private final String PUSH_MESSAGE_EXTRA_INTENT_URI = "intent_uri";
    private final String PUSH_MESSAGE_EXTRA_INTENT_TYPE = "intent_type";
    private final String PUSH_MESSAGE_EXTRA_PUSH_TYPE = "pushType";
    private final String PUSH_MESSAGE_EXTRA_TRANSACTION = "transaction";


    private boolean isUrlContainTarget(String target, MiPushMessage pushMessage) {
        try {
            String url = pushMessage.getExtra().get(PUSH_MESSAGE_EXTRA_INTENT_URI);
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (uri != null && TextUtils.equals(target, uri.getQueryParameter("type"))) {
                    return true;
                }
            }
        }catch (Exception e) {
            Logger.error("isUrlContainTarget fail ", e);
        }
        return false;
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        Logger.debug("onCommandResult is called.");
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String alias = "";
        if (cmdArg1 != null && cmdArg1.length() >= 2) {
            alias = cmdArg1.substring(cmdArg1.length()-2,cmdArg1.length());
        }
        String log;
        if ("register".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                PushManager.getInstance().updatePushSettings(context);
                log = "register success";
            } else {
                log = "register fail";
            }
        } else if ("set-alias".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                log = "set alias success: **" + alias;
            } else {
                log = "set alias fail: " + miPushCommandMessage.getReason();
            }
        } else if ("unset-alias".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                log = "unset alias success: **" + alias;
            } else {
                log = "unset alias fail: " + miPushCommandMessage.getReason();
            }
        } else {
            log = "mi push client do nothing, reason is " + miPushCommandMessage.getReason();
        }

        Logger.debug(log);
    }

    /**
     * 通知到达时回调
     *
     * @param context         应用上下文
     * @param miPushMessage   通知信息
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageArrived(context, miPushMessage);
        Logger.debug("onNotificationMessageArrived");
        String type = miPushMessage.getExtra().get(PUSH_MESSAGE_EXTRA_PUSH_TYPE);
        if (TextUtils.equals(type, PUSH_MESSAGE_EXTRA_TRANSACTION)) {
            TradingRecordEvent tradingRecordEvent = new TradingRecordEvent(miPushMessage.getExtra());
            Intent intent = new Intent("com.miui.dalmedor.action.PUSH_TRANSACTION");
            intent.setPackage("com.miui.dalmedor");
            intent.putExtra("pushTradingRecord", TradingRecordEvent.toJson(tradingRecordEvent));
            IntentSendUtils.startService(context, intent);
            EventBus.getDefault().post(tradingRecordEvent);
        } else if (isUrlContainTarget("MIFARE_ENTRANCE", miPushMessage)) {
            UpdateMifareCardEvent updateMifareCardEvent = new UpdateMifareCardEvent();
            EventBus.getDefault().post(updateMifareCardEvent);
        }

    }

    /**
     * 通知点击的时的回调。
     *
     * @param context         应用上下文
     * @param pushMessage     通知信息
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage pushMessage) {
        super.onNotificationMessageClicked(context, pushMessage);
        if (pushMessage == null) {
            Logger.warn("onNotificationMessageClicked is called. but pushMessage = null");
            return;
        }

        Logger.debug("onNotificationMessageClicked is called. contains pushMessage");

        if (resolvedIntentByUri(context, pushMessage)) {
            return;
        }

        String contentText = pushMessage.getContent();
        Logger.warn("pushMessage content is: " + contentText + "       " + pushMessage.getNotifyId());
        PushMessageHandler.launchFromMessage(context, contentText);
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        super.onReceivePassThroughMessage(context, message);
        if (message == null) {
            Logger.warn("onReceivePassThroughMessage is called. but pushMessage is null");
            return;
        }
        Logger.debug("onReceivePassThroughMessage is called.");
        Logger.info("onReceivePassThroughMessage is called. message: " + message);
        resolvedIntentByUri(context, message);
    }

    private boolean resolvedIntentByUri(Context context, MiPushMessage pushMessage) {
        String intentUri = pushMessage.getExtra().get(PUSH_MESSAGE_EXTRA_INTENT_URI);
        String intentType = pushMessage.getExtra().get(PUSH_MESSAGE_EXTRA_INTENT_TYPE);
        Logger.debug("pushMessage intent uri is: " + intentUri);
        if (!TextUtils.isEmpty(intentUri)) {
            try {
                Intent intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
                intent.setSelector(null);
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                intent.putExtra("pushMessage", new Gson().toJson(pushMessage.getExtra()));
                intent.putExtra("pushContent", pushMessage.getContent());
                if ("service".equals(intentType)) {
                    IntentSendUtils.startService(context, intent);
                }else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }

            } catch (URISyntaxException | ActivityNotFoundException e) {
                Logger.error("pushMessage start uri failed", e);
            }
            return true;
        }

        return false;
    }
}
