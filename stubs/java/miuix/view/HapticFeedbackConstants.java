// Stand-in for the maker's UI kit (miuix.view).
package miuix.view;

public final class HapticFeedbackConstants {
}
