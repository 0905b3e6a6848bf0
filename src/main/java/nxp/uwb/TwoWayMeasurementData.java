/*
 * Holds one two-way ranging measurement decoded by UwbSession.parseTwoWayMeasurements. The fields
 * are private with no accessors, so toString is the only way its values are read.
 */
package nxp.uwb;

public class TwoWayMeasurementData {

    /**
     * Null when the notification's address mode is neither short nor extended; bytesToHex then
     * returns null and the text shows "null".
     */
    private byte[] macAddress;
    private int rangingStatus;
    private int nLoS;
    private int distance;
    /**
     * The angle fields are decoded from signed Q9.7 fixed point, so they step in units of 1/128.
     */
    private float aoaAzimuth;
    private int aoaAzimuthFom;
    private float aoaElevation;
    private int aoaElevationFom;
    private float aoaDestAzimuth;
    private int aoaDestAzimuthFom;
    private float aoaDestElevation;
    private int aoaDestElevationFom;
    private int slotIndex;
    /**
     * Already converted: the raw byte negated, halved and clamped to no lower than -127.
     */
    private int rssi;

    public TwoWayMeasurementData(byte[] macAddress, int status, int nLoS, int distance, float aoaAzimuth, int aoaAzimuthFom,
                                 float aoaElevation, int aoaElevationFom, float aoaDestAzimuth, int aoaDestAzimuthFom, float aoaDestElevation,
                                 int aoaDestElevationFom, int slotIndex, int rssi) {
        this.macAddress = macAddress;
        this.rangingStatus = status;
        this.nLoS = nLoS;
        this.distance = distance;
        this.aoaAzimuth = aoaAzimuth;
        this.aoaAzimuthFom = aoaAzimuthFom;
        this.aoaElevation = aoaElevation;
        this.aoaElevationFom = aoaElevationFom;
        this.aoaDestAzimuth = aoaDestAzimuth;
        this.aoaDestAzimuthFom = aoaDestAzimuthFom;
        this.aoaDestElevation = aoaDestElevation;
        this.aoaDestElevationFom = aoaDestElevationFom;
        this.slotIndex = slotIndex;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        // SlotIndex goes through intToHex, which prints the low byte first: slot 5 appears as
        // 0x05000000.
        return "NxpUwbTwoWayMeasurementData {" +
                "  MacAddress = " + ByteUtils.bytesToHex(macAddress) +
                ", RangingStatus = " + rangingStatus +
                ", NLoS = " + nLoS +
                ", Distance = " + distance +
                ", AoaAzimuth = " + aoaAzimuth +
                ", AoaAzimuthFoM = " + aoaAzimuthFom +
                ", AoaElevation = " + aoaElevation +
                ", AoaElevationFoM = " + aoaElevationFom +
                ", AoaDestAzimuth = " + aoaDestAzimuth +
                ", AoaDestAzimuthFoM = " + aoaDestAzimuthFom +
                ", AoaDestElevation = " + aoaDestElevation +
                ", AoaDestElevationFoM = " + aoaDestElevationFom +
                ", SlotIndex = 0x" + ByteUtils.intToHex(slotIndex) +
                ", Rssi = " + rssi +
                '}';
    }
}
