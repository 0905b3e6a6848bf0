/*
 * Represents one type-length-value parameter or, through the second constructor, a parameter type
 * with only a status byte. Instances compare equal by type alone, and the value is handed out as a
 * copy.
 */
package nxp.uwb;

import java.util.Objects;

public final class ParameterTlv {
      private String type;
      private int length;
      private byte[] value;
      private byte paramStatus;

      public ParameterTlv(String type, int length, byte[] value) {
            this.type = type;
            this.length = length;
            this.value = value;
      }

      public int getLength() {
            return length;
      }

      public String getType() {
            return type;
      }

      public byte[] getValue() {
            // Returns a fresh copy so callers cannot change the stored bytes; the constructor
            // itself keeps the caller's array.
            return value == null ? null : value.clone();
      }

      @Override
      public boolean equals(Object obj) {
            if (this == obj) {
                  return true;
            }
            if (obj == null || obj.getClass() != ParameterTlv.class) {
                  return false;
            }
            final ParameterTlv param = (ParameterTlv) obj;

               // Only type decides equality: two parameters with the same type but different
               // lengths or values are equal.
               return Objects.equals(this.type, param.type);
      }

      @Override
      public String toString() {
            return "NxpUwbParameterTLV {" + " "
                    + "Type='" + type + "',"
                    + " Length=" + length
                    + "," + " Value=" + ByteUtils.bytesToHex(value) +
                    ", " + "paramstatus=" + paramStatus +
                    '}';
      }

      /**
       * Length stays 0 and value stays null here, and toString prints them that way.
       */
      public ParameterTlv(String type, byte paramStatus) {
            this.type = type;
            this.paramStatus = paramStatus;
      }
}
