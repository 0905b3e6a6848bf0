/*
 * Static helpers for turning UWB notification bytes into values and text. They read bytes, shorts,
 * ints and floats from a ByteBuffer and advance its position, sign-extend and fixed-point-decode
 * the raw fields, swap or reverse byte order in place, and format arrays and hex. The LE readers
 * reverse bytes after reading in the buffer's current order.
 */
package nxp.uwb;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

public final class ByteUtils {
    /**
     * Nibble lookup tables indexed 0 to 15; the upper-case one feeds toHexByte and intToHex, the
     * lower-case one bytesToHex.
     */
    private static char[] HEX_UPPER = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private static String HEX_LOWER = "0123456789abcdef";

    public static String intArrayToString(int[] array) {
        if (array == null) {
            return null;
        }
        return Arrays.toString(array);
    }

    public static int signExtend(int value, int signBits){
        // Treats bit signBits-1 as the sign and subtracts 2^signBits when it is set: with 16 bits,
        // 0xFFFF becomes 0xFFFF - 0x10000 = -1, while 0x0080 stays 128.
        int sign_bit = 1 << (signBits - 1);
        if ((value & sign_bit) != 0)
            return value - (1 << (signBits));
        else
            return value;
    }

    /**
     * Method to convert a signed fixed point number to a floating point number
     */
    public static float fixedPointToFloat(int num, int size, int radix){
        // The low radix bits are the fraction; the arithmetic shift keeps the sign in the integer
        // part, so the fraction is always added as a positive amount. With radix 7, 200 gives 1 +
        // 72/128 = 1.5625 and -1 gives -1 + 127/128 = -0.0078125.
        int frac_part = num & ((1<<radix) - 1);
        int int_part = num >> radix;

        double frac_part_d = (double)frac_part * Math.pow(2, -radix);

        return (float)(int_part + frac_part_d);
    }

    /** swap the bytes int */
    private static void swapIntBytes(byte[] array) {
        if (array == null) return;
        byte[] bResult = array;
        // Reads the array as little-endian ints and writes them back big-endian, which reverses
        // each 4-byte group in place: {1,2,3,4} becomes {4,3,2,1}. Trailing bytes beyond a
        // multiple of four are left as they are.
        int[] iBuf = new int[bResult.length/Integer.BYTES];
        ByteBuffer byteBuf = ByteBuffer.wrap(bResult);
        if (byteBuf.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer() == null) return;
        IntBuffer lIntBuf = ByteBuffer.wrap(bResult).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        lIntBuf.get(iBuf);
        if (ByteBuffer.wrap(bResult).asIntBuffer() == null) return;
        ByteBuffer.wrap(bResult).asIntBuffer().put(iBuf);
    }

    /** swap the bytes long */
    private static void swapLongBytes(byte[] array) {
        if (array == null) return;
        byte[] bResult = array;
        // Same scheme as swapIntBytes, with 8-byte groups.
        long[] iBuf = new long[bResult.length/Long.BYTES];
        ByteBuffer byteBuf = ByteBuffer.wrap(bResult);
        if (byteBuf.order(ByteOrder.LITTLE_ENDIAN).asLongBuffer() == null) return;
        LongBuffer lShortBuf = ByteBuffer.wrap(bResult).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer();
        lShortBuf.get(iBuf);
        if (ByteBuffer.wrap(bResult).asLongBuffer() == null) return;
        ByteBuffer.wrap(bResult).asLongBuffer().put(iBuf);
    }

    public static void swapByteOrder(byte[] array, byte size){
        if (array == null) return;

        if(size==2)
        {
            swapShortBytes(array);
        }
        else if(size==Short.BYTES+Byte.BYTES)
        {
            swapIntBytes(array);
        }
        else if(size==Integer.BYTES+Byte.BYTES)
        {
            swapLongBytes(array);
        }
    }

    /** swap the bytes short */
    private static void swapShortBytes(byte[] array) {
        if (array == null) return;
        byte[] bResult = array;
        // Reverses each 2-byte pair in place, e.g. {1,2,3,4} becomes {2,1,4,3}; an odd last byte
        // is untouched.
        short[] shortBuf = new short[bResult.length/Short.BYTES];
        ByteBuffer byteBuf = ByteBuffer.wrap(bResult);
        if (byteBuf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer() == null) return;
        ShortBuffer lShortBuf = ByteBuffer.wrap(bResult).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        lShortBuf.get(shortBuf);
        if (ByteBuffer.wrap(bResult).asShortBuffer() == null) return;
        ByteBuffer.wrap(bResult).asShortBuffer().put(shortBuf);
    }

    public static byte readByte(ByteBuffer buffer) {
        return buffer.get();
    }

    public static byte[] readBytes(ByteBuffer buffer, int length) {
        // Throws BufferUnderflowException if fewer than length bytes remain; on success the buffer
        // position moves past them.
        byte[] buff = new byte[length];
        buffer.get(buff, 0, length);
        return buff;
    }

    public static byte[] writeLongLE(byte[] destArray, long value) {
        destArray[0] = (byte)(value >>> 0);
        destArray[1] = (byte)(value >>> 8);
        destArray[2] = (byte)(value >>> 16);
        destArray[3] = (byte)(value >>> 24);
        return destArray;
    }

    public static byte[] readBytesReversed(ByteBuffer buffer, int length) {
        byte[] temp = new byte[length];
        buffer.get(temp, 0, length);
        // Only the copy is reversed; the buffer contents stay as read.
        reverseArray(temp);
        return temp;
    }

    public static float readFloatLE(ByteBuffer buffer) {
        // order() changes the buffer itself, so every later read on the same buffer is
        // little-endian too, including the readers that swap bytes themselves.
        return buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    public static float[] readFloats(ByteBuffer buffer, int length){
        float[] temp = new float[length];

        for(int i=0; i<length; i++){
            temp[i] = buffer.getFloat();
        }
        return temp;
    }

    public static int readInt(ByteBuffer buffer) {
        return buffer.getInt();
    }

    public static int readUnsignedBE(ByteBuffer buffer, byte size){
        // Sizes other than 1 and 2 return 0 without consuming any bytes. Size 2 follows the
        // buffer's current order, and masking turns a raw 0xFF byte into 255 instead of -1.
        if(size == 1) {
            return readByte(buffer) & 0xFF;
        }
        else if(size == 2) {
            return readShort(buffer) & 0xFFFF;
        }

        return 0;
    }

    public static int readIntLE(ByteBuffer buffer) {
        // Reads in the buffer's order and swaps, which yields little-endian only while that order
        // is big-endian; readShortLE works the same way.
        return Integer.reverseBytes(buffer.getInt());
    }

    public static int readUnsignedLE(ByteBuffer buffer, byte size){
        if(size == 1) {
            return readByte(buffer) & 0xFF;
        }
        else if(size == 2) {
            return readShortLE(buffer) & 0xFFFF;
        }

        return 0;
    }

    public static long unsignedInt(int x) {
        return x & 0xFFFFFFFFL;
    }

    public static long readUnsignedLong(ByteBuffer buffer, byte size){
        if(size == 1) {
            return readByte(buffer) & 0xFF;
        }
        else if(size == 2) {
            return readShortLE(buffer) & 0xFFFF;
        }
        else if(size == 3){
            // The size 3 case reads a full four-byte int, so four bytes are consumed.
            return unsignedInt(readIntLE(buffer));
        }

        return 0;
    }

    public static long readLongLE(byte[] data) {
        // Always reads from index 0 and needs at least 8 bytes, otherwise
        // BufferUnderflowException.
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    public static void reverseArray(byte[] array) {
        if (array == null) return;
        int i = 0, j = array.length - 1;
        byte tmp;
        // The indices move inward until they meet; an odd middle element stays put, and empty or
        // single-element arrays are left unchanged.
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    public static short readShort(ByteBuffer buffer) {
        return buffer.getShort();
    }

    public static short readShortLE(ByteBuffer buffer) {
        return Short.reverseBytes(buffer.getShort());
    }

    public static byte[] intArrayToBytes(@Nullable int[] input){

        if(input == null)
            return null;

        byte[] temp = new byte[input.length];

        for(int i=0; i<input.length; i++)
            temp[i] = (byte)input[i];

        return temp;
    }

    public static String floatArrayToString(float[] array) {
        if (array == null) {
            return null;
        }
        return Arrays.toString(array);
    }

    public static final String toHexByte(byte b) {
        // Masking after the shift discards sign extension, so (byte)0xA5 prints as A5 rather than
        // using a negative index.
        return new StringBuffer(2)
                .append(HEX_UPPER[(b >> 4) & 0xf])
                .append(HEX_UPPER[(b) & 0xf]).toString();
    }

    public static final String intToHex(int val) {
        // Bytes are emitted least significant first, so 0x12345678 renders as 78563412.
        final byte[] bytes = new byte[4];
        bytes[0] = (byte) (val & 0xFF);
        bytes[1] = (byte) ((val >> 8) & 0xFF);
        bytes[2] = (byte) ((val >> 16) & 0xFF);
        bytes[3] = (byte) ((val >> 24) & 0xFF);

        StringBuilder sb = new StringBuilder();

        for(byte b : bytes) {
            sb.append(HEX_UPPER[(b >> 4) & 0xf]);
            sb.append(HEX_UPPER[(b) & 0xf]);
        }

        return sb.toString();
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuffer s = new StringBuffer();
        if(bytes == null)
            return null;

        for(int i = 0; i != bytes.length; i++) {
            // Masking with 0xff before shifting keeps negative bytes in the range 0 to 15. Null
            // yields null and an empty array yields an empty string.
            s.append(HEX_LOWER.charAt((bytes[i] & 0xff) >> 4));
            s.append(HEX_LOWER.charAt(bytes[i] &0x0f));
        }

        return s.toString();
    }
}
