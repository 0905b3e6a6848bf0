// Stand-in for the maker's UI kit (miuix.animation): start, target and current value of one animated property.
package miuix.animation.internal;

public class AnimInfo {
    public final double startValue;
    public final double targetValue;
    public final double value;

    public AnimInfo(double startValue, double targetValue, double value) {
        this.startValue = startValue;
        this.targetValue = targetValue;
        this.value = value;
    }
}
