// Stand-in for the maker's UI kit (miui.telephony): the typed SIM ids of the cloud telephony service.
package miui.telephony;

public class CloudTelephonyManager {
    private CloudTelephonyManager() {
    }

    /** A SIM id with its type, written as "type:value" (a bare value has type 0). */
    public static class TypedSimId {
        public final int type;
        public final String value;

        public TypedSimId(int type, String value) {
            this.type = type;
            this.value = value;
        }

        public static TypedSimId parse(String plain) {
            int colon = plain.indexOf(':');
            if (colon > 0) {
                try {
                    return new TypedSimId(Integer.parseInt(plain.substring(0, colon)), plain.substring(colon + 1));
                } catch (NumberFormatException e) {
                    // not a typed id: the whole text is the value
                }
            }
            return new TypedSimId(0, plain);
        }

        public String toPlain() {
            return type == 0 ? value : type + ":" + value;
        }
    }
}
