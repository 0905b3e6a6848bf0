/*
 * Gets a Ringtone bound to the notification stream. It calls a getRingtone overload on
 * RingtoneManager by reflection, picking the argument list by API level, and on any exception
 * falls back to the public static getRingtone with notification-stream audio attributes.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

public class RingtoneUtils {
    public static Ringtone getRingtone(Context context, Uri alarmUri) {
        Ringtone ringtone;
        try {
            // Strictly above API 33, the overload takes an extra boolean, passed as true;
            // otherwise the three-argument form is used.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                RingtoneManager ringtoneManager = new RingtoneManager(context);
                ringtone = (Ringtone) ReflectionUtils.invoke(ringtoneManager, "getRingtone",
                        new Class[]{Context.class, Uri.class, int.class, boolean.class},
                        context, alarmUri, AudioManager.STREAM_NOTIFICATION, true);
            } else {
                RingtoneManager ringtoneManager = new RingtoneManager(context);
                ringtone = (Ringtone) ReflectionUtils.invoke(ringtoneManager, "getRingtone",
                        new Class[]{Context.class, Uri.class, int.class},
                        context, alarmUri, AudioManager.STREAM_NOTIFICATION);
            }
        } catch (Exception e) {
            // Any reflection failure lands here, and the public API with legacy
            // notification-stream attributes gives the same stream.
            Logger.error("getRingtone", e);
            ringtone = RingtoneManager.getRingtone(context, alarmUri);
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                    .build());
        }
        return ringtone;
    }
}
