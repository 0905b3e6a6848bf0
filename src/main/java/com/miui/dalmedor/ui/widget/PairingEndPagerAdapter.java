/*
 * Fills banner pages from PairingEndUIItem entries, each with a title, a subtitle and a looping
 * Lottie animation. bindItemView derives a cache file name from the item's URL. If the picture
 * cache reports the URL as cached, the JSON is parsed asynchronously from a file of that name in
 * the app's files directory. Otherwise, or if that file cannot be opened or parsed, the animation
 * is loaded from the URL. Each load path starts playback only if the bound position is the pager's
 * current item at that moment. onPageShown later switches playback to whichever attached page is
 * shown.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.picturecache.PictureCache;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.evreza.PairingConfig;
import com.miui.dalmedor.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class PairingEndPagerAdapter extends BannerPagerAdapter<PairingConfig.PairingEndUIItem> {

    public PairingEndPagerAdapter(Context context) {
        super(context);
    }

    /**
     * Runs when a cached composition finishes parsing, possibly after the user has swiped away. So
     * the composition is always set, but playAnimation() is only called for the page that is current by then.
     */
    private void applyCompositionIfSelected(LottieAnimationView v, int position, LottieComposition composition) {
        v.setComposition(composition);
        // The comparison uses the pager's current item when the parse finishes, not when binding
        // started, so a page swiped past in the meantime stays paused.
        if (this.getViewPager().getCurrentItem() == position) {
            v.playAnimation();
        }
    }

    @Override
    public View createItemView() {
        // Inflated with no parent view, so the returned view is not attached here and adding it to
        // the pager is left to the caller.
        return LayoutInflater.from(context).inflate(R.layout.car_key_result_introduction_banner, null);
    }

    /**
     * Any parse failure falls back to a URL load keyed by the same cache file name. The throwable
     * itself is discarded without logging.
     */
    private void onLoadFailed(LottieAnimationView v, String url, String urlMD5, int position, Throwable ignorable) {
        loadAnimation(v, url, urlMD5, position);
    }

    /**
     * Walks the pager's attached children rather than adapter state, so the shown page gets playAnimation()
     * and every other attached page gets cancelAnimation().
     */
    @Override
    public void onPageShown(View view) {
        ViewGroup viewPager = getViewPager();
        if (viewPager == null) {
            return;
        }
        int childCount = viewPager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewPager.getChildAt(i);
            if (child == null) {
                continue;
            }
            // Every attached child must hold an introduction_iv view, as the items built by
            // createItemView do, because the result is used without a null check.
            LottieAnimationView lottieAnimationView = child.findViewById(R.id.introduction_iv);

            if (child == view) {
                lottieAnimationView.playAnimation();
            } else {
                lottieAnimationView.cancelAnimation();
            }
        }
    }

    /**
     * With no pager attached there is no current item to compare against, so only setAnimationFromUrl() runs.
     */
    private void loadAnimation(LottieAnimationView v, String url, String urlMD5, int position) {
        // urlMD5 is passed as Lottie's cache key, so loads of the same URL share one cached
        // composition.
        v.setAnimationFromUrl(url, urlMD5);
        ViewPager viewPager = getViewPager();
        if (viewPager == null) {
            return;
        }
        if (viewPager.getCurrentItem() == position) {
            v.playAnimation();
        }
    }

    @Override
    public void bindItemView(View view, PairingConfig.PairingEndUIItem item, final int position) throws Exception {
        TextView titleView = view.findViewById(R.id.title_tv);
        TextView subtitleView = view.findViewById(R.id.subtitle_tv);
        LottieAnimationView introductionView = view.findViewById(R.id.introduction_iv);

        titleView.setText(item.getTitle());
        subtitleView.setText(item.getSubtitle());
        // Infinite repeat is set before any load starts, so whichever path later calls
        // playAnimation() loops the animation.
        introductionView.setRepeatCount(LottieDrawable.INFINITE);

        String url = item.getUrl();
        Context context = view.getContext();
        PictureCache cache = PictureCache.getInstance(context);
        // An empty name means no cache file can be located. The page then keeps its text but never
        // gets an animation.
        final String urlMD5 = cache.toFileName(url);
        if (TextUtils.isEmpty(urlMD5)) {
            Logger.warn("getting urlMD5 failed.");
            return;
        }
        // The cache is queried by URL, but the file is opened by name from getFilesDir(). A cached
        // URL whose file is absent there takes the FileNotFoundException branch.
        File file = new File(context.getFilesDir(), urlMD5);
        if (cache.isCached(url)) {
            FileInputStream stream;
            try {
                stream = new FileInputStream(file);
            } catch (FileNotFoundException fe) {
                Logger.error( urlMD5 + " file is not exist");
                loadAnimation(introductionView, url, urlMD5, position);
                return;
            }
            // Parsing is asynchronous and cached under urlMD5. Either listener may run after this
            // method returns, which is why the view and position are captured.
            LottieCompositionFactory.fromJsonInputStream(stream, urlMD5)
                    .addListener(composition -> {
                        this.applyCompositionIfSelected(introductionView, position, composition);
                    }).addFailureListener(throwable -> {
                this.onLoadFailed(introductionView, url, urlMD5, position, throwable);
            });
        }else {
            loadAnimation(introductionView, url, urlMD5, position);
        }
    }
}
