package app.model;

/**
 * Value types as the server knows them, matched by {@link #serverValue}.
 */
public enum ServerValueType {

    DEFAULT(1),
    FID(3);

    public final int serverValue;
    public static final int SERVER_VALUE_AS_NULL = -1;

    ServerValueType(int value) {
        this.serverValue = value;
    }

    /**
     * Returns the type with the given server value, or null if there is none.
     */
    public static ServerValueType getFromServerValue(int serverValue) {
        ServerValueType[] values = values();
        for (ServerValueType value : values) {
            if (value.serverValue == serverValue) {
                return value;
            }
        }
        // Callers must handle null, including for SERVER_VALUE_AS_NULL, which matches no constant.
        return null;
    }
}
