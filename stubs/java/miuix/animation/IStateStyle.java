// Stand-in for the maker's UI kit (miuix.animation): a chain that moves properties to values.
package miuix.animation;

public interface IStateStyle {
    /** Property and value pairs, set at once. */
    IStateStyle setTo(Object... propertyAndValues);

    /** Property and value pairs, with an AnimConfig or EaseStyle among them; the stand-in sets the end values at once. */
    IStateStyle to(Object... propertyAndValues);

    IStateStyle setFlags(long flags);
}
