/*
 * Animates one property of a view to a target value through Folme, with an optional delay,
 * listener and ease. A Builder collects the settings and hands them to ViewAnimator. Each start()
 * call builds a fresh AnimConfig from them and asks Folme to move the view's state to the target
 * value.
 */
package app.share;

import android.view.View;

import miuix.animation.Folme;
import miuix.animation.base.AnimConfig;
import miuix.animation.listener.TransitionListener;
import miuix.animation.property.ViewProperty;
import miuix.animation.utils.EaseManager;

public class ViewAnimator {

    private View view;
    private ViewProperty property;
    /**
     * Target for property, in that property's units; it is 0 when setToValue is never called.
     */
    private float toValue;
    private long delay;
    private TransitionListener listener;
    private boolean useEase;
    private EaseManager.EaseStyle ease;

    private ViewAnimator(Builder builder) {
        view = builder.view;
        property = builder.property;
        toValue = builder.toValue;
        delay = builder.delay;
        listener = builder.listener;
        useEase = builder.useEase;
        if (builder.ease != null) {
            ease = builder.ease;
        }
    }

    public void start() {
        AnimConfig config = new AnimConfig();
        if (listener != null) {
            config.addListeners(listener);
        }
        config.setDelay(delay);
        // Because the field itself is reassigned, an ease passed to the Builder is lost for this
        // and every later start() whenever useEase is true.
        if (useEase) {
            // style -2 with the factors 0.83 and 0.4 replaces any ease set on the builder
            ease = EaseManager.getStyle(-2, 0.83F, 0.4F);
        }
        config.setEase(ease);
        // Folme drives the view from its current state toward toValue, using the delay, ease and
        // listeners held in config.
        Folme.useAt(view).state().to(property, toValue, config);
    }

    public static class Builder {
        private View view;
        private ViewProperty property;
        private float toValue;
        private long delay;
        private TransitionListener listener;
        private boolean useEase;
        private EaseManager.EaseStyle ease;

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setProperty(ViewProperty property) {
            this.property = property;
            return this;
        }

        public Builder setToValue(float toValue) {
            this.toValue = toValue;
            return this;
        }

        public Builder setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public Builder setListener(TransitionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setUseEase(boolean useEase) {
            this.useEase = useEase;
            return this;
        }

        public Builder setEase(EaseManager.EaseStyle ease) {
            this.ease = ease;
            return this;
        }

        public ViewAnimator build() {
            return new ViewAnimator(this);
        }
    }
}
