// Stand-in for the maker's UI kit (miuix.appcompat): the type of the layout strategy an ActionBar is given.
package miuix.appcompat.app;

public interface ActionBarStrategy {
}
