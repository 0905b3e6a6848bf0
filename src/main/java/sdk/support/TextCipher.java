package sdk.support;

import network.CryptoException;

/**
 * Simple interface for encoding and decoding text.
 */
public interface TextCipher {
    /**
     * This method must encode the input.
     *
     * @param input The text to encode.
     * @return The encoded string.
     * @throws CryptoException In case something goes wrong during encoding or decoding of the string.
     */
    String encode(String input) throws CryptoException;

    /**
     * This method must decode the input.
     *
     * @param input The text to decode.
     * @return The decoded string.
     * @throws CryptoException In case something goes wrong during encoding or decoding of the string.
     */
    String decode(String input) throws CryptoException;
}
