// Stand-in for AndroidX WindowManager (androidx.window, rule classes of 1.1 absent from the served 1.0): holds the app's embedding rules; no split-screen embedding runs here.
package androidx.window.embedding;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public final class RuleController {
    private static RuleController sInstance;

    private final Set<EmbeddingRule> rules = new LinkedHashSet<>();

    private RuleController() {
    }

    public static synchronized RuleController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RuleController();
        }
        return sInstance;
    }

    public synchronized void addRule(EmbeddingRule rule) {
        rules.add(rule);
    }
}
