// Stand-in for the maker's UI kit (miui.telephony).
package miui.telephony;

public class CloudTelephonyManager {
}
