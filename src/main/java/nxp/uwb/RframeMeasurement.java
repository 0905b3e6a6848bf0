/*
 * Holds the values reported for one Rframe measurement, from path indices and SNR figures to raw
 * CIR byte buffers and receive timestamps, and renders them as a single line of text. Scalar
 * fields are stored by value, while the three byte arrays are kept as the same references the
 * caller passed in.
 */
package nxp.uwb;

public class RframeMeasurement {
    private int mapping;
    private int decStatus;
    private int nLoS;
    private float firstPathIndex;
    private float mainPathIndex;
    private int snrMainPath;
    private int snrFirstPath;
    private float snrTotal;
    private float rssi;
    private byte[] cirMainPower;
    private byte[] cirFirstPathPower;
    private int noiseVariance;
    private float cfo;
    private float aoaPhase;
    private byte[] cirSamples;
    private int rxTimestampInt;
    private float rxTimestampIntFractional;

    /**
     * Takes all seventeen values by position. Many neighbouring parameters share a type (int or
     * float), so swapped arguments still compile and silently land in the wrong fields.
     */
    public RframeMeasurement(int mapping, int decStatus, int nLoS, float firstPathIndex, float mainPathIndex, int snrMainPath, int snrFirstPath, float snrTotal, float rssi, byte[] cirMainPower, byte[] cirFirstPathPower, int noiseVariance, float cfo, float aoaPhase, byte[] cirSamples, int rxTimestampInt, float rxTimestampIntFractional) {
        this.mapping = mapping;
        this.decStatus = decStatus;
        this.nLoS = nLoS;
        this.firstPathIndex = firstPathIndex;
        this.mainPathIndex = mainPathIndex;
        this.snrMainPath = snrMainPath;
        this.snrFirstPath = snrFirstPath;
        this.snrTotal = snrTotal;
        this.rssi = rssi;
        this.cirMainPower = cirMainPower;
        this.cirFirstPathPower = cirFirstPathPower;
        this.noiseVariance = noiseVariance;
        this.cfo = cfo;
        this.aoaPhase = aoaPhase;
        this.cirSamples = cirSamples;
        this.rxTimestampInt = rxTimestampInt;
        this.rxTimestampIntFractional = rxTimestampIntFractional;
    }

    @Override
    public String toString() {
        // The three byte buffers are printed in hex through ByteUtils.bytesToHex; the floats use
        // Java's default decimal form.
        return "NxpUwbRframeMesurement " +
                "{" +
                ", Mapping = " + mapping +
                ", DecStatus = " + decStatus +
                ", NLoS = " + nLoS +
                ", FirstPathIndex = " + firstPathIndex +
                ", MainPathIndex = " + mainPathIndex +
                ", SnrMainPath = " + snrMainPath +
                ", SnrFirstPath = " + snrFirstPath +
                ", SnrTotal = " + snrTotal +
                ", Rsssi = " + rssi +
                ", CirMainPower = " + ByteUtils.bytesToHex(cirMainPower) +
                ", CirFirstPathPower = " + ByteUtils.bytesToHex(cirFirstPathPower) +
                ", NoiseVariance = " + noiseVariance +
                ", Cfo = " + cfo +
                ", AoaPhase = " + aoaPhase +
                ", CirSamples = " + ByteUtils.bytesToHex(cirSamples) +
                ", RxTimestampInt = " + rxTimestampInt +
                ", RxTimestampIntFractional = " + rxTimestampIntFractional +
                "}";
    }
}
