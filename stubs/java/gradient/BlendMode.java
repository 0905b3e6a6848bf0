// Stand-in for the maker's UI kit colour blending (gradient.*): the blend modes a colour layer of a blur is mixed with.
package gradient;

public enum BlendMode {
    NORMAL(0),
    MULTIPLY(1),
    SCREEN(2),
    OVERLAY(3),
    COLOR_DODGE(4),
    COLOR_BURN(5),
    LUMINOSITY(6);

    public final int value;

    BlendMode(int value) {
        this.value = value;
    }
}
