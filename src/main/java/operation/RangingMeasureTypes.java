package operation;

import android.text.TextUtils;

/** The operation a server task names for the data it pulls from the secure element (its action type). */
public class RangingMeasureTypes {
    private final String name;

    private RangingMeasureTypes(String name) {
        this.name = name;
    }

    /** Null for an empty name. */
    public static RangingMeasureTypes getInstance(String name) {
        return TextUtils.isEmpty(name) ? null : new RangingMeasureTypes(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
