// Stand-in for AndroidX WindowManager (androidx.window, rule classes of 1.1 absent from the served 1.0): base of the embedding rules.
package androidx.window.embedding;

public abstract class EmbeddingRule {
}
