// Stand-in for the maker's UI kit (miuix.autodensity): an application that says whether the kit may adapt its display density.
package miuix.autodensity;

public interface DensityAdaptable {
    boolean shouldAdaptAutoDensity();
}
