/*
 * Collects ParameterTlv entries into an ordered list, with one builder method per named parameter.
 * Each method encodes its value bytes, stores the entry in lastParam and passes it to putParam,
 * then returns this so calls can be chained. getParams hands out the result.
 */
package nxp.uwb;

import java.util.ArrayList;
import java.util.List;

public final class ConfigParamsBuilder {
    private List<ParameterTlv> params = new ArrayList<>();

    ParameterTlv lastParam;

    /**
     * An entry equal to one already in the list, by ParameterTlv equality, replaces it at the same
     * position; any other entry is appended.
     */
    public void putParam(ParameterTlv tlvObject) {
        if (params.contains(tlvObject)) {
            int index = params.indexOf(tlvObject);
            if (index != -1) {
                params.set(index, tlvObject);
            }
        } else {
            params.add(tlvObject);
        }
    }

    public List<ParameterTlv> getParams() {
        // Returns a new list, so changes to it leave the builder's own list untouched.
        return new ArrayList<>(params);
    }

    public ConfigParamsBuilder antennasConfigRx(byte rx, byte[] ant) {

        int i = 0;
        // layout: rx value, antenna count, antenna bytes
        byte[] paramLen = new byte[ant.length + 2];
        // Value bytes are rx, then the antenna count, then the antennas: rx=1 with ant={2,3} gives
        // {1,2,2,3}, length 4.
        paramLen[i++] = rx;
        paramLen[i++] = (byte) ant.length;
        System.arraycopy(ant, 0, paramLen, i, ant.length);
        this.lastParam = new ParameterTlv("ANTENNAS_CONFIG_RX", paramLen.length, paramLen);
        putParam(this.lastParam);
        return this;
    }

    public ConfigParamsBuilder antennasConfigTx(byte[] ant) {

        int i = 0;
        // layout: antenna count, antenna bytes
        byte[] paramLen = new byte[ant.length + 1];
        // Value bytes are the count, then the antennas: ant={5} gives {1,5}.
        paramLen[i++] = (byte) ant.length;
        System.arraycopy(ant, 0, paramLen, i, ant.length);
        this.lastParam = new ParameterTlv("ANTENNAS_CONFIG_TX", paramLen.length, paramLen);
        putParam(this.lastParam);
        return this;
    }

    public ConfigParamsBuilder sessionInbandDataRxBlocks(byte data_rx) {
        // A rejected value throws IllegalArgumentException before any entry is built or added.
        if(!ValueChecker.isValidStatus(data_rx)){
            throw new IllegalArgumentException("Invalid argument for sessionInbandDataRxBlocks");
        }
        this.lastParam = new ParameterTlv("SESSION_INBAND_DATA_RX_BLOCKS", 1, new byte[] { data_rx });
        putParam(this.lastParam);
        return this;
    }

    public ConfigParamsBuilder sessionInbandDataTxBlocks(byte data_tx) {
        if(!ValueChecker.isValidStatus(data_tx)){
            throw new IllegalArgumentException("Invalid argument for sessionInbandDataTxBlocks");
        }
        this.lastParam = new ParameterTlv("SESSION_INBAND_DATA_TX_BLOCKS", 1, new byte[] { data_tx });
        putParam(this.lastParam);
        return this;
    }
}
