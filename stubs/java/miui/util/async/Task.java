// Stand-in for the maker's UI kit (miui.util.async).
package miui.util.async;

public abstract class Task<T> {
}
