// Stand-in for AndroidX WindowManager (androidx.window, rule classes of 1.1 absent from the served 1.0): a rule for activities that never share the window.
package androidx.window.embedding;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ActivityRule extends EmbeddingRule {
    private final Set<ActivityFilter> filters;
    private final boolean alwaysExpand;

    private ActivityRule(Set<ActivityFilter> filters, boolean alwaysExpand) {
        this.filters = Collections.unmodifiableSet(new LinkedHashSet<>(filters));
        this.alwaysExpand = alwaysExpand;
    }

    public static final class Builder {
        private final Set<ActivityFilter> filters;
        private boolean alwaysExpand;

        public Builder(Set<ActivityFilter> filters) {
            this.filters = filters;
        }

        public Builder setAlwaysExpand(boolean alwaysExpand) {
            this.alwaysExpand = alwaysExpand;
            return this;
        }

        public ActivityRule build() {
            return new ActivityRule(filters, alwaysExpand);
        }
    }
}
