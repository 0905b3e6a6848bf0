// Stand-in for the maker's UI kit (miuix.animation): the styles a Folme chain starts from.
package miuix.animation;

public interface IFolme {
    IStateStyle state();

    ITouchStyle touch();

    IHoverStyle hover();
}
