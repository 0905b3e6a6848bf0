/*
 * Shows a notification after a card swipe, with extras for a floating island view.
 * createSimpleCardSwipingNotification picks the card-art URL by card type and loads it through
 * Glide with CardTransformation. Success passes the loaded icon to showNotification, and failure
 * passes the default card icon. postNotification assembles the action and picture bundles, a
 * RemoteViews layout and a JSON island parameter, wakes the screen and reposts under id 10. Each
 * swipe therefore replaces the previous notification. Title, status text and the right-hand icon
 * depend on the card type and on whether the event reports a successful trade.
 */
package com.miui.dalmedor.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.ProprietaryCarKeyCardInfo;
import com.miui.dalmedor.ixrofen.IxroFenInfo;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;
import com.miui.tsmclient.util.AppUtils;

public class SimpleCardSwipingNotifier {
    /**
     * Returns at once; the icon arrives later through the callback on Glide's delivery.
     */
    private static void loadIcon(@NonNull Context context, @NonNull String url, @NonNull IconCallback callback) {
        Glide.with(context).asBitmap()
                .load(url)
                .transform(new CardTransformation(context))
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(false))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(@Nullable Drawable placeholder) {
                        callback.onFailed();
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // Because onSuccess posts the notification inside this try, an exception
                        // while posting also calls onFailed, which posts again with the default
                        // icon.
                        try {
                            Icon icon = Icon.createWithBitmap(resource);
                            callback.onSuccess(icon);
                        } catch (Exception e) {
                            callback.onFailed();
                        }
                    }
                });
    }

    /**
     * Right side: a MIFARE card with more than one issued card shows the button. A MIFARE card
     * with exactly one shows neither the button nor the icon. Every other case, including a MIFARE
     * card with a count of 0, shows the success or failure icon.
     */
    private static RemoteViews buildRemoteViews(Context context, CardInfo cardInfo, IxroFenInfo ixroFenInfo, Icon icon) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.island_custom_notification_view);
        remoteViews.setTextViewText(R.id.tv_title, getTitle(context, cardInfo, ixroFenInfo));
        remoteViews.setTextViewText(R.id.tv_subtitle, getStatusText(context, cardInfo, ixroFenInfo));
        remoteViews.setImageViewIcon(R.id.iv_left_icon, icon);
        int issuedCardCount = CardInfoManager.getInstance(context).getIssuedCardCount();
        if (issuedCardCount > 1 && cardInfo.isMiFareCard()) {
            remoteViews.setViewVisibility(R.id.iv_right_icon, View.GONE);
            remoteViews.setViewVisibility(R.id.btn_right, View.VISIBLE);
        } else if (issuedCardCount == 1 && cardInfo.isMiFareCard()) {
            remoteViews.setViewVisibility(R.id.iv_right_icon, View.GONE);
            remoteViews.setViewVisibility(R.id.btn_right, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.btn_right, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_right_icon, View.VISIBLE);
            // A null event counts as failure, so the failed icon is shown.
            Icon rightIcon = Icon.createWithResource(context,
                    ixroFenInfo != null && ixroFenInfo.isTradeSuccess()
                            ? R.drawable.simple_card_swiping_successed
                            : R.drawable.simple_card_swiping_failed);
            remoteViews.setImageViewIcon(R.id.iv_right_icon, rightIcon);
        }
        return remoteViews;
    }

    public static void createSimpleCardSwipingNotification(Context context, CardInfo cardInfo, IxroFenInfo event) {
        // Logs and returns without posting when there is no card.
        if (cardInfo == null) {
            Logger.info("createSimpleCardSwipingNotification cardInfo is null");
            return;
        }
        String cardArt = getCardArtUrl(cardInfo);
        loadIcon(context, cardArt, new IconCallback() {
            @Override
            public void onSuccess(Icon icon) {
                Logger.info("createSimpleCardSwipingNotification onSuccess");
                showNotification(context, cardInfo, event, icon);
            }

            @Override
            public void onFailed() {
                Logger.info("createSimpleCardSwipingNotification onFailed");
                // A failed load still posts the notification, with the bundled default card image.
                showNotification(context, cardInfo, event, Icon.createWithResource(context, R.drawable.icon_card_default));
            }
        });
    }

    private interface IconCallback {
        void onSuccess(Icon icon);

        void onFailed();
    }

    /**
     * Package-visible entry point that posts directly; it takes an icon that is already resolved.
     */
    static void showNotification(Context context, CardInfo cardInfo, IxroFenInfo eventInfo, Icon icon) {
        postNotification(context, cardInfo, eventInfo, icon);
    }

    private static void postNotification(Context context, CardInfo cardInfo, IxroFenInfo ixroFenInfo, Icon icon) {
        Bundle paramsBundle = new Bundle();
        Bundle actionsBundle = buildActionsBundle(context, cardInfo);
        Bundle picsBundle = buildPicsBundle(icon);

        Notification.Builder builder = NotificationHelper.createBuilder(context);
        // The picture key must equal the "pic" value in the custom JSON so that the island can
        // find the left icon.
        paramsBundle.putBundle("miui.focus.actions", actionsBundle);
        paramsBundle.putBundle("miui.focus.pics", picsBundle);
        builder.addExtras(paramsBundle);

        Notification notification = builder
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(buildContentIntent(context, cardInfo))
                .build();
        // The RemoteViews layout is added to the built notification's extras rather than through
        // the builder.
        notification.extras.putParcelable("miui.focus.rv", buildRemoteViews(context, cardInfo, ixroFenInfo, icon));
        String customJson = buildCustomJson(context, cardInfo, ixroFenInfo);
        // Woken before posting so the island appears on a lit screen; a wake failure is only
        // logged and does not stop the post.
        wakeUpScreen(context);
        notification.extras.putString("miui.focus.param.custom", customJson);

        // Cancelling first makes the repost under the same id 10 show again instead of silently
        // updating the earlier one.
        NotificationHelper.cancelNotification(context, 10);
        NotificationHelper.notify(context, notification, 10);
    }

    private static Bundle buildActionsBundle(Context context, CardInfo cardInfo) {
        Bundle actionsBundle = new Bundle();
        // Gives the island's single action an empty label and the same content intent as tapping
        // the notification.
        Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_notification),
                "",
                buildContentIntent(context, cardInfo))
                .build();
        actionsBundle.putParcelable("miui.focus.action_1", action);
        return actionsBundle;
    }


    /**
     * Returns "" when any put throws, so the custom parameter is then an empty string.
     */
    private static String buildCustomJson(Context context, CardInfo cardInfo, IxroFenInfo ixroFenInfo) {
        String json = "";
        try {
            String title = getTitle(context, cardInfo, ixroFenInfo);
            JSONObject textInfo = new JSONObject().put("title",
                    title);
            JSONObject picInfo = new JSONObject()
                    .put("type", 4)
                    .put("pic", "miui.focus.pic_start");
            JSONObject imageTextInfoLeft = new JSONObject()
                    .put("type", 1)
                    .put("picInfo", picInfo);
            JSONObject imageTextInfoRight = new JSONObject()
                    .put("type", 2)
                    .put("textInfo", textInfo);
            JSONObject bigIslandArea = new JSONObject()
                    .put("imageTextInfoLeft", imageTextInfoLeft)
                    .put("imageTextInfoRight", imageTextInfoRight);
            // The metadata defaults to false, which gives islandProperty 1; the flag set to true
            // gives 0.
            boolean islandProperty = !AppUtils.getMetaDataBoolean(context,
                    "miui.systemui.plugin",
                    "miui.systemui.plugin.nfc_dynamic",
                    false);
            JSONObject paramIsland = new JSONObject()
                    .put("islandProperty", islandProperty ? 1 : 0)
                    .put("islandTimeout", 3)
                    .put("expandedTime", 3)
                    .put("islandPriority", 1)
                    .put("bigIslandArea", bigIslandArea);
            json = new JSONObject()
                    .put("isShowNotification", false)
                    .put("islandFirstFloat", true)
                    .put("business", "dalmedor")
                    .put("param_island", paramIsland)
                    .toString();
        } catch (JSONException e) {
            Logger.error("setCustomizedIcon exception: ", e);
        }
        return json;
    }

    private static PendingIntent buildContentIntent(Context context, CardInfo cardInfo) {
        // Sent to this package with the source tag and the card's aid so the receiving activity
        // knows which card was swiped.
        Intent intent = new Intent("com.miui.intent.action.DOUBLE_CLICK");
        intent.setPackage("com.miui.dalmedor");
        intent.putExtra("event_source", "island_notification");
        intent.putExtra("aid", cardInfo.getAid());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call
        // overwrites its extras with the latest aid.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Bundle buildPicsBundle(Icon leftIcon) {
        Bundle picsBundle = new Bundle();
        picsBundle.putParcelable("miui.focus.pic_start", leftIcon);
        return picsBundle;
    }

    /**
     * Each branch casts to the subclass that matches the type check. Types not listed get "" as
     * their URL.
     */
    private static String getCardArtUrl(CardInfo cardInfo) {
        if (cardInfo.isICCOACarKeyCard() || cardInfo.isDigitalCarKeyCard()) {
            return ((CarKeyCardInfo) cardInfo).getProduct().getCardArt();
        } else if (cardInfo.isMiFareCard()) {
            return ((MifareCardInfo) cardInfo).mCardArt;
        } else if (cardInfo.isTransCard()) {
            return cardInfo.mCardUIInfo.getBackground();
        } else if (cardInfo.isTraditionalCarKeyCard()) {
            return ((ProprietaryCarKeyCardInfo) cardInfo).getImageUrl();
        }
        return "";
    }

    /**
     * MIFARE gets fixed text, and transit cards always include the balance. Only when the trade
     * succeeded and has an amount is the amount added. Other types use the event's description, or
     * "" without an event.
     */
    private static String getStatusText(Context context, CardInfo cardInfo, IxroFenInfo event) {
        if (cardInfo.isMiFareCard()) {
            return context.getString(R.string.simple_card_swiping_status_card_swiped);
        } else if (cardInfo.isTransCard()) {
            if (event != null && event.isTradeSuccess() && event.hasAmount()) {
                return context.getString(R.string.simple_card_swiping_status_content, event.getAmountText(),
                        ViewUtils.formatBalanceText(context, R.string.card_balance_format,
                                cardInfo.mCardBalance));
            }
            return context.getString(R.string.simple_card_swiping_status_content_balance,
                    ViewUtils.formatBalanceText(context, R.string.card_balance_format,
                            cardInfo.mCardBalance));
        }
        return event != null ? event.getDesc() : "";
    }

    /**
     * Named cards (MIFARE and the three car-key kinds) show the card name. Other cards show a
     * success or failure string, and a null event counts as failure.
     */
    private static String getTitle(Context context, CardInfo cardInfo, IxroFenInfo ixroFenInfo) {
        if (cardInfo.isMiFareCard() ||
                cardInfo.isICCOACarKeyCard() ||
                cardInfo.isDigitalCarKeyCard() ||
                cardInfo.isTraditionalCarKeyCard()) {
            return cardInfo.getCardName();
        }
        if (ixroFenInfo != null && ixroFenInfo.isTradeSuccess()) {
            return context.getString(R.string.simple_card_swiping_status_success);
        }
        return context.getString(R.string.simple_card_swiping_status_failure);
    }

    private static void wakeUpScreen(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Looks up PowerManager.wakeUp(long, int, String) by reflection, and any failure is
            // logged and swallowed.
            Method wakeUpMethod = powerManager.getClass().getMethod("wakeUp", new Class[]{Long.TYPE, Integer.TYPE, String.class});
            wakeUpMethod.setAccessible(true);
            wakeUpMethod.invoke(powerManager, new Object[]{SystemClock.uptimeMillis(), 2, "dalmedor island notification"});
        } catch (Exception acquireException) {
            Logger.error("wakeUpScreen", acquireException);
        }
    }
}
