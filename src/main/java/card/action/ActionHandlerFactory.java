/*
 * Instantiates the handler class named by a fully qualified string through its no-argument
 * constructor; any exception, including a class that is not a CardActionHandler, is logged and
 * yields null.
 */
package card.action;

import com.miui.dalmedor.util.Logger;

public class ActionHandlerFactory {

    public static <T extends CardActionHandler> T createHandler(String actionHandler) {
        CardActionHandler handler = null;
        try {
            Class c = Class.forName(actionHandler);
            handler = (CardActionHandler) c.newInstance();
        } catch (Exception e) {
            Logger.error("getResultState failed.", e);
        }

        return (T) handler;
    }
}
