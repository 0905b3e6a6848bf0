/*
 * Holds a one-byte type and a short value, with no accessors.
 */
package nxp.uwb;

public class SessionParam {

    private byte type;
    private short value;

    public SessionParam(byte type,short value) {
        this.type = type;
        this.value = value;
    }

}
