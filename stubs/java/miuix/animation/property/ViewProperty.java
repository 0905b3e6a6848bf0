// Stand-in for the maker's UI kit (miuix.animation).
package miuix.animation.property;

public class ViewProperty {
}
