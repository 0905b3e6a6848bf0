// Stand-in for the maker's UI kit (miuix.animation).
package miuix.animation.utils;

public final class EaseManager {
}
