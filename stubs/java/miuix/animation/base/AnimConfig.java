// Stand-in for the maker's UI kit (miuix.animation).
package miuix.animation.base;

public class AnimConfig {
}
