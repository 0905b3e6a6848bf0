package nxp.uwb;

/**
 * A raw data packet from the secure element over UWB: its type, length and bytes.
 */
public class SeRawData {
    private final byte type;
    private final int length;
    private final byte[] value;

    public SeRawData(byte type, int length, byte[] value) {
        this.type = type;
        this.length = length;
        this.value = value;
    }

    public byte getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "SeRawData{" + "type=" + type + ", " + "length=" + length + ", " + "value=" + java.util.Arrays.toString(value) + "}";
    }
}
