/*
 * Plays a Lottie animation from the app's assets on a given view and loops it without end. A
 * Builder collects the view, the animation name and an optional image folder, then hands them to
 * LottieHelper. play() stops and clears the view, points it at the folder and animation, and
 * starts it.
 */
package app.share;

import android.text.TextUtils;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

public class LottieHelper {

    private LottieAnimationView lottieView;
    private String animationName;
    private String imageFolder;

    private LottieHelper(Builder builder) {
        lottieView = builder.lottieView;
        animationName = builder.animationName;
        imageFolder = builder.imageFolder;
    }

    public void play() {
        // Without a view, play returns at once and nothing is loaded.
        if (null == lottieView) {
            return;
        }

        // Stopping the current playback first lets play() restart cleanly when it is called again
        // on the same view.
        lottieView.cancelAnimation();
        lottieView.clearAnimation();
        if (!TextUtils.isEmpty(imageFolder)) {
            lottieView.setImageAssetsFolder(imageFolder);
        }
        lottieView.setAnimation(animationName);
        lottieView.setRepeatCount(LottieDrawable.INFINITE);
        lottieView.playAnimation();
    }

    public static class Builder {

        private LottieAnimationView lottieView;
        private String animationName;
        private String imageFolder;

        public Builder setView(LottieAnimationView lottieView) {
            this.lottieView = lottieView;
            return this;
        }

        public Builder setAnimationName(String animationName) {
            this.animationName = animationName;
            return this;
        }

        public Builder setImageFolder(String imageFolder) {
            this.imageFolder = imageFolder;
            return this;
        }

        public LottieHelper build() {
            return new LottieHelper(this);
        }
    }
}
