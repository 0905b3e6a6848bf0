// Stand-in for the maker's UI kit (miuix.animation).
package miuix.animation;

public final class Folme {
}
