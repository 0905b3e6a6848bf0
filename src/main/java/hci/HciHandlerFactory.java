package hci;

import com.miui.dalmedor.ixrofen.CccHciHandler;
import com.miui.dalmedor.ixrofen.DcepHciHandler;
import com.miui.dalmedor.ixrofen.IccoaHciHandler;
import com.miui.dalmedor.ixrofen.NonTransactionHciHandler;
import com.miui.dalmedor.util.Logger;

import java.util.ArrayList;
import java.util.List;

import app.ixrofen.HciHandler;
import app.ixrofen.SptcEventParser;
import app.ixrofen.SztEventParser;

/**
 * Picks the handler of a transaction event (HCI event): the first, in a fixed order, whose
 * matchesAid takes the event's AID and data; the card-specific handlers come first and the
 * rule-based handler of non-transaction events last. Each call makes new handlers, as a handler
 * may keep what its matchesAid found for its handleData.
 */
public class HciHandlerFactory {

    private HciHandlerFactory() {
    }

    /** The handler of the event, or null when no handler takes it (or the AID is missing). */
    public static HciHandler getHandler(byte[] aid, byte[] data) {
        if (aid == null) {
            return null;
        }
        List<HciHandler> handlers = new ArrayList<>();
        handlers.add(new CccHciHandler());
        handlers.add(new IccoaHciHandler());
        handlers.add(new DcepHciHandler());
        handlers.add(new SztEventParser());
        handlers.add(new SptcEventParser());
        handlers.add(new NonTransactionHciHandler());
        for (HciHandler handler : handlers) {
            if (handler.matchesAid(aid, data)) {
                Logger.debug("hci will be handled by " + handler.getClass().getName());
                return handler;
            }
        }
        return null;
    }
}
