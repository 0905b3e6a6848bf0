// Stand-in for the maker's UI kit (miuix.autodensity).
package miuix.autodensity;

public final class AutoDensityConfig {
}
