// Stand-in for the maker's UI kit (miuix.core).
package miuix.core.util;

public final class SystemProperties {
}
