/*
 * Transit card introduction screen base: it shows one intro picture or one video with cover
 * images, a guide banner, an action button with a progress state, an error panel and optional
 * extra action-bar items. Subclasses call the protected setters only after onViewCreated has bound
 * the views. The first call to showIntroImage or showIntroVideo fixes the show type, and later
 * calls do nothing. Video playback is coordinated through the shared main handler, the two cover
 * image views and the completion flag. onStop rewinds this state so that on return the video
 * appears without delay.
 */
package com.miui.tsmclient.ui.introduction;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.tsmclient.R;
import com.miui.dalmedor.model.ErrorCode;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.widget.AspectRatioMeasureImageView;
import com.miui.dalmedor.ui.widget.GuideIndicatorBannerView;
import com.miui.tsmclient.ui.widget.MutedVideoView;
import com.miui.dalmedor.ui.widget.ProgressButton;

import java.util.List;

public class IntroductionFragment extends BaseCardFragment {

    /**
     * Default wait before the video starts after a layout pass; onStop sets the working copy to
     * zero so later starts are immediate.
     */
    private static final int VIDEO_DELAY_IN_MILLIS = 700;
    /**
     * Extra wait added to the start delay before the covers are hidden once the player is
     * prepared, e.g. 700 + 350 = 1050 ms on first display.
     */
    private static final int PREPARE_TIME_IN_MILLIS = 350; // video prepare time;

    private View.OnClickListener mOnClickListener;

    private ProgressButton mProgressButton;

    /**
     * Leaves NONE only once, in showIntroImage or showIntroVideo, and is never reset, so the
     * fragment shows at most one kind of intro.
     */
    private IntroShowType mIntroShowType = IntroShowType.NONE;

    private MutedVideoView mVideoView;

    private AspectRatioMeasureImageView mImageView;

    private AspectRatioMeasureImageView mAspectRatioMeasureImageView;
    private AspectRatioMeasureImageView mAspectRatioMeasureImageView2; // video cover image after finished playing.

    /**
     * Working delay handed to postDelayed; starts at 700 and becomes 0 after the first onStop
     * while a video is shown.
     */
    private int mVideoDelayInMillis = VIDEO_DELAY_IN_MILLIS;

    private List<MenuData> mMenuDataList; // back menu ActionBar

    private OptionsItemSelectedListener mOptionsItemSelectedListener; //back menu click listener

    /**
     * Set by the completion listener and cleared on a tap or in onStop; while it is true the
     * layout listener does not restart playback.
     */
    private boolean mIsVideoComplete; // video finish playing.

    private LinearLayout mErrorLayout; // query intro error layout
    private TextView mErrorDescTextView;

    private GuideIndicatorBannerView mGuideBannerView;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trans_card_introduction_view, container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mImageView = (AspectRatioMeasureImageView)view.findViewById(R.id.image);
        mVideoView = (MutedVideoView)view.findViewById(R.id.video);
        mAspectRatioMeasureImageView = (AspectRatioMeasureImageView)view.findViewById(R.id.video_cover_image);
        mAspectRatioMeasureImageView2 = (AspectRatioMeasureImageView)view.findViewById(R.id.video_cover_image2);
        mProgressButton = (ProgressButton)view.findViewById(R.id.intro_button);

        mErrorLayout = (LinearLayout) view.findViewById(R.id.error_layout);
        mErrorDescTextView = (TextView) view.findViewById(R.id.error_description);

        mGuideBannerView = (GuideIndicatorBannerView) view.findViewById(R.id.guide_banner_view);
        mGuideBannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
        mGuideBannerView.scrollIndicator(R.dimen.banner_indicator_bar_item_dimen, 0);
        mGuideBannerView.moveIndicator(R.dimen.banner_indicator_bar_item_dimen_selected_width,
                R.dimen.banner_indicator_bar_item_dimen_selected_height);
    }

    protected void setIntroBanner(List<String> bannerList) {
        // Builds RelativeLayout params from the banner's current ones so that a top margin can
        // push it below the action bar.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mGuideBannerView.getLayoutParams());
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            layoutParams.setMargins(0, actionBar.getHeight(), 0, 0);
            mGuideBannerView.setLayoutParams(layoutParams);
        } else {
            // Without an action bar, a fixed 100-pixel top margin is used instead.
            layoutParams.setMargins(0, 100, 0, 0);
            mGuideBannerView.setLayoutParams(layoutParams);
        }
        mGuideBannerView.setVisibility(View.VISIBLE);
        mGuideBannerView.updateData(bannerList);
    }

    @Override
    protected void onAccountVerified() {
        // Once onStop has zeroed the delay, the video view is shown as soon as the account check
        // passes, without waiting for the layout listener.
        if (mIntroShowType == IntroShowType.VIDEO && mVideoView != null) {
            if (mVideoDelayInMillis == 0) {
                mVideoView.setVisibility(View.VISIBLE);
            }
        }
        super.onAccountVerified();
    }

    @Override
    public void onStop() {
        if (mIntroShowType == IntroShowType.VIDEO) {
            mVideoDelayInMillis = 0;
            mIsVideoComplete = false;
            // The cover comes back only if one was set, so the screen restarts from the cover
            // rather than a blank view.
            if (mAspectRatioMeasureImageView.getDrawable() != null) {
                mAspectRatioMeasureImageView.setVisibility(View.VISIBLE);
            }
            if (mVideoView != null) {
                mVideoView.setVisibility(View.GONE);
            }
        }
        // Removes every pending callback on the main handler, including the delayed start and
        // cover-hiding runnables, so none of them fire after the fragment stops.
        mainHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mMenuDataList != null) {
            if (mOptionsItemSelectedListener != null) {
                // The listener is told each time the menu is built, before the items are added.
                mOptionsItemSelectedListener.onMenuClicked();
            }
            for (MenuData menuData: mMenuDataList) {
                // Items carry group NONE and their own id, which is exactly what
                // onHomeItemSelected matches on.
                menu.add(Menu.NONE, menuData.mItemId, Menu.NONE, menuData.mTitle);
            }
            // Returns true so the menu is shown, and the base class menu is skipped.
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onHomeItemSelected(MenuItem item) {
        if (mMenuDataList == null) {
            return super.onHomeItemSelected(item);
        }
        for (MenuData menuData: mMenuDataList) {
            // Only items added above (group NONE with a listed id) reach the listener; anything
            // else, including the home button, goes to the base class.
            if (item.getGroupId() == Menu.NONE && menuData.mItemId == item.getItemId()) {
                if (mOptionsItemSelectedListener != null) {
                    mOptionsItemSelectedListener.onSelected(menuData.mItemId);
                    return true;
                }
            }
        }
        return super.onHomeItemSelected(item);
    }

    public void setupMenu(List<MenuData> itemDatas, OptionsItemSelectedListener listener) {
        // Both arguments are required; if either is null, nothing is stored and the options menu
        // stays off.
        if (itemDatas == null || listener == null) {
            return;
        }
        mMenuDataList = itemDatas;
        mOptionsItemSelectedListener = listener;
        setHasOptionsMenu(true);
    }

    /**
     * text is a string resource id.
     */
    protected void setButtonText(int text) {
        mProgressButton.setText(text);
    }

    protected void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        mProgressButton.setOnClickListener(mOnClickListener);
    }

    protected void startProgress() {
        mProgressButton.startProgress();
    }

    protected void stopProgress() {
        mProgressButton.stopProgress();
    }

    protected void showIntroImage(Drawable drawable) {
        // Ignored once an image or a video has already been chosen.
        if (mIntroShowType == IntroShowType.NONE) {
            mIntroShowType = IntroShowType.IMAGE;
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setImageDrawable(drawable);
        }
    }

    protected void showIntroVideo(Uri videoUri, Drawable coverImage) {
        if (mIntroShowType == IntroShowType.NONE) {
            mIntroShowType = IntroShowType.VIDEO;
            mVideoView.setVideoURI(videoUri);
            // With a cover, playback waits for layout and the cover stays on top until the player
            // is prepared; without one, the video starts at once.
            if (coverImage != null) {
                mAspectRatioMeasureImageView.setImageDrawable(coverImage);
                mAspectRatioMeasureImageView.setVisibility(View.VISIBLE);
                // This listener is never removed, so it runs on every layout pass; the isPlaying
                // and completion checks stop it from restarting a running or finished video.
                mVideoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!mVideoView.isPlaying() && !mIsVideoComplete) {
                            // Sizes the video to the cover image so that the switch from cover to
                            // video keeps the same area.
                            mVideoView.setLayoutParams(new FrameLayout.LayoutParams(
                                    mAspectRatioMeasureImageView.getWidth(), mAspectRatioMeasureImageView.getHeight()));
                            mVideoView.setVisibility(View.VISIBLE);
                            mAspectRatioMeasureImageView2.setVisibility(View.GONE);
                            // The start runs after 700 ms on first display, and after 0 ms once
                            // onStop has run.
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mVideoView.start();
                                }
                            }, mVideoDelayInMillis);
                        }
                    }
                });
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Both covers are hidden 350 ms after the start delay, which leaves room
                        // for the player's prepare time; that is 1050 ms at first and 350 ms after
                        // onStop.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mAspectRatioMeasureImageView.setVisibility(View.GONE);
                                mAspectRatioMeasureImageView2.setVisibility(View.GONE);
                            }
                        }, mVideoDelayInMillis + PREPARE_TIME_IN_MILLIS);
                        mVideoView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                mVideoView.setVisibility(View.VISIBLE);
                mVideoView.start();
            }
        }
    }

    protected void setClickRepeatPlay() {
        // Meant for the video path; on completion the second cover appears only if
        // setVideoCompleteDrawable gave it a drawable.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mIsVideoComplete = true;
                if (mAspectRatioMeasureImageView2.getDrawable() != null) {
                    mAspectRatioMeasureImageView2.setVisibility(View.VISIBLE);
                }
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger lift after completion restarts the video; returning true for every
                // event consumes all touches on the video view.
                if (mIsVideoComplete && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    mIsVideoComplete = false;
                    mAspectRatioMeasureImageView2.setVisibility(View.GONE);
                    mVideoView.start();
                }
                return true;
            }
        });
    }

    protected void setVideoCompleteDrawable(Drawable drawable) {
        mAspectRatioMeasureImageView2.setImageDrawable(drawable);
    }

    protected void setRequestGuideError(int errorCode, String errorMsg) {
        // The message shown is resolved by ErrorCode from the code and the server's message.
        mErrorDescTextView.setText(ErrorCode.getErrorText(mAppContext, errorCode, errorMsg));
        mErrorLayout.setVisibility(View.VISIBLE);
        mGuideBannerView.setVisibility(View.GONE);
        mProgressButton.setVisibility(View.GONE);
    }

    protected void setGuideBannerEmpty() {
        // Same panel as a request error but with a fixed message; the banner and the button are
        // hidden in both cases.
        mErrorDescTextView.setText(R.string.service_unavailable);
        mErrorLayout.setVisibility(View.VISIBLE);
        mGuideBannerView.setVisibility(View.GONE);
        mProgressButton.setVisibility(View.GONE);
    }

    /**
     * Id and title for one extra action-bar entry; the id is what onHomeItemSelected matches to
     * report a selection.
     */
    public static class MenuData {
        public int mItemId;
        public String mTitle;
    }

    /**
     * onMenuClicked fires each time the options menu is created; onSelected receives the id of a
     * chosen added item.
     */
    public interface OptionsItemSelectedListener {
        void onSelected(int itemId);
        void onMenuClicked();
    }

    private enum IntroShowType {
        NONE, IMAGE, VIDEO
    }
}
