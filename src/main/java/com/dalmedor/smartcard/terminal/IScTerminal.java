package com.dalmedor.smartcard.terminal;

import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.terminal.response.ScResponse;

import java.io.IOException;
import java.util.Map;

/**
 * A secure element as the app uses it. {@link #open()} and {@link #close()} pair up and may nest:
 * the connection stays up until the last open is closed. The other calls that need the element
 * open and close it themselves.
 */
public interface IScTerminal {
    void open() throws IOException, InterruptedException;

    void close();

    /** Sends one command APDU; a SELECT by name opens a channel to that applet. */
    ScResponse transmit(byte[] command) throws IOException, InterruptedException;

    /** The element's CPLC (card production life cycle data), as hex. */
    String getCPLC() throws IOException, InterruptedException;

    /** The element's id (its card image number), as hex. */
    String getSeid() throws IOException, InterruptedException;

    /** The signed public key of the SPI element, or null where there is none. */
    String getSignedSpiPK() throws IOException, InterruptedException;

    /**
     * Fails when the element cannot be used, e.g. because it is restricted.
     */
    void checkNfcEEStatus() throws IOException, InterruptedException;

    /** Makes the applet answer at the contactless interface; false on any failure. */
    boolean activateCard(String aid);

    /** Takes the applet off the contactless interface; false on any failure. */
    boolean deactivateCard(String aid);

    /**
     * The applets whose AID starts with the prefix (hex), each with its registry state (the two
     * bytes of tag 9F70: life cycle, then 0x80 when activated). Null when the registry can't be
     * read.
     */
    Map<String, ByteArray> getCardActivationState(String aidPrefix) throws InterruptedException;
}
