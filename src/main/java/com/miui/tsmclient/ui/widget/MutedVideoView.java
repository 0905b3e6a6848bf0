package com.miui.tsmclient.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A video view that plays without sound: each time the video is prepared its volume is set to
 * zero before the listener the caller set runs.
 */
public class MutedVideoView extends VideoView {

    public MutedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnPreparedListener(MutedVideoView::mute);
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(player -> {
            mute(player);
            if (listener != null) {
                listener.onPrepared(player);
            }
        });
    }

    private static void mute(MediaPlayer player) {
        player.setVolume(0f, 0f);
    }
}
