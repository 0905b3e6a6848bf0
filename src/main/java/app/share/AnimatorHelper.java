/*
 * Builds and starts either one float property animation or a set of animations played together,
 * chosen by AnimType. Callers fill in a Builder, and build() switches on the type to create only
 * the matching animator. It then hands both animator fields and the type to a new AnimatorHelper.
 * start() switches on the same type and starts whichever animator was built, so the field for the
 * other type stays null and is skipped.
 */
package app.share;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

import java.util.List;

public class AnimatorHelper {

    private ObjectAnimator objectAnimator;
    private AnimatorSet animatorSet;
    private AnimType type;

    private AnimatorHelper(Builder builder) {
        objectAnimator = builder.objectAnimator;
        animatorSet = builder.animatorSet;
        type = builder.type;
    }

    public void start() {
        switch (type) {
            case OBJECT_ANIM: // 属性动画
                if (objectAnimator != null) {
                    objectAnimator.start();
                }
                break;
            case ANIMATOR_SET: // 动画集
                if (animatorSet != null) {
                    animatorSet.start();
                }
                break;
            default:
                break;
        }
    }

    public enum AnimType {
        OBJECT_ANIM, // 属性动画
        ANIMATOR_SET // 动画集
    }

    public static class Builder {
        private ObjectAnimator objectAnimator;
        private AnimatorSet animatorSet;

        private AnimType type;

        private Object target;
        private String propertyName;
        private float[] values;
        private Animator.AnimatorListener listener;

        private TimeInterpolator interpolator;
        private List<Animator> animators;
        /**
         * Default length in milliseconds; buildObjectAnimator applies it only when it is zero or
         * more.
         */
        private long duration = 300;
        private long animatorSetDuration = -1;
        /**
         * REVERSE matters only when repeatCount is above zero: with values 0 and 1 and a count of
         * 1, the animation runs 0 to 1 and then back from 1 to 0.
         */
        private int repeatMode = ValueAnimator.REVERSE;
        /**
         * Defaults to 0, so the animation plays once.
         */
        private int repeatCount;

        public Builder() {
        }

        public Builder setTarget(Object target) {
            this.target = target;
            return this;
        }

        public Builder setListener(Animator.AnimatorListener listener) {
            this.listener = listener;
            return this;
        }

        public AnimatorHelper build() {
            // Switching on a null type throws NullPointerException, so setType must be called
            // before build.
            switch (type) {
                case ANIMATOR_SET:
                    buildAnimatorSet();
                    break;
                case OBJECT_ANIM:
                    buildObjectAnimator();
                    break;
                default:
                    break;
            }

            return new AnimatorHelper(this);
        }

        public Builder setType(AnimType type) {
            this.type = type;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setValues(float... values) {
            this.values = values;
            return this;
        }

        public Builder setPropertyName(String propertyName) {
            this.propertyName = propertyName;
            return this;
        }

        public Builder setRepeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
            return this;
        }

        // 构建属性动画
        private void buildObjectAnimator() {
            // ofFloat animates the named property on target through the given values in order, so
            // target must expose a float setter matching propertyName.
            objectAnimator = ObjectAnimator.ofFloat(target, propertyName, values);
            if (duration >= 0) {
                objectAnimator.setDuration(duration);
            }

            if (listener != null) {
                objectAnimator.addListener(listener);
            }
            objectAnimator.setRepeatMode(repeatMode);
            objectAnimator.setRepeatCount(repeatCount);
        }

        // 构建动画集
        private void buildAnimatorSet() {
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(animators);
            if (interpolator != null) {
                animatorSet.setInterpolator(interpolator);
            }
            if (animatorSetDuration >= 0) {
                animatorSet.setDuration(animatorSetDuration);
            }
            if (listener != null) {
                animatorSet.addListener(listener);
            }
        }
    }
}
