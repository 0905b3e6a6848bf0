package app.ixrofen;

import com.miui.dalmedor.ixrofen.IxroFenInfo;

/**
 * Reads the transaction event (HCI event) the secure element reports for one kind of card: a
 * handler says whether the event of an applet is its own and turns the event data into the event
 * the app shows and reports (null when the data holds none).
 */
public interface HciHandler {

    boolean matchesAid(byte[] aid, byte[] hciData);

    IxroFenInfo handleData(byte[] aid, long timestamp, byte[] hciData);
}
