/*
 * Value object for one angle-of-arrival measurement: MAC address, status, NLoS flag, frame
 * sequence number, block index, and azimuth and elevation angles, each paired with a figure of
 * merit. All fields are set once in the constructor, and clone and toString are the only other
 * operations.
 */
package nxp.uwb;

import android.util.Log;

public class OwrAoaMeasurementData implements Cloneable{
    private int nLos, frameSequenceNumber, blockIndex, aoaAzimuthFom, aoaElevationFom;
    private byte[] macAddress;
    private int status;
    private float aoaAzimuth;
    private float aoaElevation;

    public OwrAoaMeasurementData(byte[] macAddress, int status, int nLos, int frameSequenceNumber,
                                 int blockIndex, float aoaAzimuth, int aoaAzimuthFom, float aoaElevation, int aoaElevationFom) {
        // The array reference is kept as given, so a caller must not reuse that array for another
        // measurement.
        this.macAddress = macAddress;
        this.status = status;
        this.nLos = nLos;
        this.frameSequenceNumber = frameSequenceNumber;
        this.blockIndex = blockIndex;
        this.aoaAzimuth = aoaAzimuth;
        this.aoaAzimuthFom = aoaAzimuthFom;
        this.aoaElevation = aoaElevation;
        this.aoaElevationFom = aoaElevationFom;
    }

    @Override
    protected OwrAoaMeasurementData clone() {
        try {
            // Object.clone copies fields shallowly, so the copy shares the macAddress array with
            // this object.
            return (OwrAoaMeasurementData) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this path is not expected to run; it logs and
            // returns null, which means callers get null rather than an exception.
            Log.e("NxpUwbOwrAoaMeasurementData", "error in cloning the object" + e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "NxpUwbOwrAoaMeasurementData {" + " "
                + " MacAddress = " + ByteUtils.bytesToHex(macAddress) + ","
                + " Status = " + status + ","
                + " NLoS = " + nLos + ","
                + " FrameSequenceNumber = " + frameSequenceNumber + ","
                + " BlockIndex = " + blockIndex + ","
                + " AoaAzimuth = " + aoaAzimuth + ","
                + " AoaAzimuthFoM = " + aoaAzimuthFom + ","
                + " AoaElevation = " + aoaElevation + ","
                + " AoaElevationFoM = " + aoaElevationFom
                + "}";
    }
}
