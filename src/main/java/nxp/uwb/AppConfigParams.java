package nxp.uwb;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The vendor application configuration parameters a UWB session can be given by name
 * (setExtAppConfigurations): each name's parameter id in the vendor range and the size whose byte
 * order is swapped before sending (0: sent as given).
 */
public final class AppConfigParams {
    private static final int MAX_CONFIG_SIZE = 255;
    private static final AppConfigParams INSTANCE = new AppConfigParams();

    private final Map<String, byte[]> params = new LinkedHashMap<>();

    private AppConfigParams() {
        add("ANTENNAS_CONFIG_TX", 0xE4, 0);
        add("ANTENNAS_CONFIG_RX", 0xE5, 0);
        add("SESSION_INBAND_DATA_TX_BLOCKS", 0xE6, 1);
        add("SESSION_INBAND_DATA_RX_BLOCKS", 0xE7, 1);
    }

    private void add(String name, int id, int byteOrder) {
        params.put(name, new byte[]{(byte) id, (byte) byteOrder});
    }

    public static AppConfigParams getInstance() {
        return INSTANCE;
    }

    /** The largest packed parameter list one command carries. */
    public int getMaxConfigSize() {
        return MAX_CONFIG_SIZE;
    }

    /** The parameter's id, or -1 for a name the table lacks. */
    public byte getParamId(String name) {
        byte[] p = name == null ? null : params.get(name);
        return p == null ? (byte) -1 : p[0];
    }

    /** The size whose byte order is swapped for the parameter id (0 for none or unknown). */
    public byte getByteOrder(byte paramId) {
        for (byte[] p : params.values()) {
            if (p[0] == paramId) {
                return p[1];
            }
        }
        return 0;
    }

    /** The parameter's name, or null for an id the table lacks. */
    public String getConfigName(byte paramId) {
        for (Map.Entry<String, byte[]> e : params.entrySet()) {
            if (e.getValue()[0] == paramId) {
                return e.getKey();
            }
        }
        return null;
    }
}
