/*
 * Animates a progress bar while the fragment lives: onActivityCreated starts a Timer task every
 * 300 ms that advances a float progress and pushes it to the bar, and onDestroy cancels and clears
 * both the task and the timer.
 */
package com.miui.tsmclient.ui.bankcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.tsmclient.R;

import java.util.Timer;
import java.util.TimerTask;

import miui.app.Fragment;
import miui.widget.ProgressBar;

public class BindBankCardIntroFragment extends Fragment {
    private ProgressBar mProgressBar;
    private float mProgress;
    private Timer mTimer;
    private TimerTask mTimerTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bind_bank_card_intro_fragment, container, false);
        mProgressBar = view.findViewById(R.id.bind_bank_card_progress);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startTimer();
    }

    @Override
    public void onDestroy() {
        stopTimer();
        super.onDestroy();

    }

    private void startTimer() {
        mProgress = 0;
        // The existing timer and task are reused when present.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Steps slow as progress grows: +1 up to 40, +0.5 up to 80, +0.2 up to 96,
                    // then stop; 0 reaches 41 after 41 ticks, about 12.3 s, and the bar stalls
                    // just above 96.
                    if (mProgress <= 40) {
                        mProgress++;
                    } else if (mProgress <= 80) {
                        mProgress += 0.5;
                    } else if (mProgress <= 96) {
                        mProgress += 0.2;
                    }
                    // Runs on the Timer thread, not the UI thread.
                    mProgressBar.setProgress((int) mProgress);
                }
            };
        }
        mTimer.schedule(mTimerTask, 0, 300);
    }

    private void stopTimer() {
        mProgress = 0;
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

}
