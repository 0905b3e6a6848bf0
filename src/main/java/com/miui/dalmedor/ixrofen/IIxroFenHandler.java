package com.miui.dalmedor.ixrofen;

/**
 * A handler of the transaction events (HCI events) of one kind of card: whether an applet's event
 * is its own, and the event read from its data.
 */
public interface IIxroFenHandler {

    boolean isSupport(byte[] aid, byte[] data);

    IxroFenInfo handleData(byte[] aid, long timeStamp, byte[] data);
}
