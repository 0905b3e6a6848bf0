/*
 * Declares six callbacks. Each receives a byte array. Depending on the callback, it also gets a
 * second array, an index, a flag, start and end bounds, a count or metadata.
 */
package evreza.iccoa;

public interface DataListener {
    void onPair(byte[] data1, byte[] data2);

    void onIndex(byte[] data, int index);

    void onFlag(byte[] data, boolean flag);

    void onTriple(byte[] data, int start, int end, int count);

    void onRange(byte[] data, int start, int end);

    void onDataBlock(byte[] data, int start, int end, int count, byte[] metadata);
}
