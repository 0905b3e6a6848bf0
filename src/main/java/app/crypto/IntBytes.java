/*
 * Converts an int to four big-endian bytes, e.g. 258 becomes {0, 0, 1, 2}.
 */
package app.crypto;

public class IntBytes {

    public static byte[] intToBytes(int num) {
        byte[] arr = new byte[4];
        // big-endian: lowest byte goes last
        for (int i = 3; i >= 0; i--) {
            arr[i] = (byte) (num % 256);
            num = num >> 8;
        }
        return arr;
    }

}
