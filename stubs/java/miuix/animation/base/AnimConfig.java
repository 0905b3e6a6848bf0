// Stand-in for the maker's UI kit (miuix.animation): the ease, delay and listeners of one Folme transition.
package miuix.animation.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miuix.animation.listener.TransitionListener;
import miuix.animation.utils.EaseManager;

public class AnimConfig {
    private final List<TransitionListener> listeners = new ArrayList<>();

    /** The stand-in sets end values at once, so the ease is not used. */
    public AnimConfig setEase(EaseManager.EaseStyle ease) {
        return this;
    }

    /** The stand-in sets end values at once, so there is nothing to delay. */
    public AnimConfig setDelay(long delay) {
        return this;
    }

    public AnimConfig addListeners(TransitionListener... listeners) {
        this.listeners.addAll(Arrays.asList(listeners));
        return this;
    }

    public List<TransitionListener> getListeners() {
        return listeners;
    }
}
