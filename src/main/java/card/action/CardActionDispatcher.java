/*
 * Holds one process-wide CardActionHandler and forwards each card action to it, so a screen can
 * report an action without knowing which handler is active. Callers install a handler with
 * setHandler before dispatching. Until then, or after null is set, every dispatch returns without
 * doing anything.
 */
package card.action;

import com.miui.dalmedor.entity.CardInfo;

import miuix.appcompat.app.Fragment;

public class CardActionDispatcher {

    /**
     * The last handler set stays in effect for every later dispatch until setHandler replaces it.
     */
    private CardActionHandler handler;

    /**
     * Created eagerly when the class loads. The private constructor keeps other classes from
     * creating more instances.
     */
    static CardActionDispatcher instance = new CardActionDispatcher();

    private CardActionDispatcher() {
    }

    public static CardActionDispatcher getInstance() {
        return instance;
    }

    public void dispatchCancel(Fragment listener, CardInfo cardInfo) {
        if (handler == null) {
            return;
        }
        handler.onCancel(listener, cardInfo);
    }

	public void dispatchUpdateCard(Fragment listener, CardInfo cardInfo) {
        if (handler == null) {
            return;
        }
        handler.onUpdateCard(listener, cardInfo);
    }

    public void dispatchPrimaryAction(Fragment listener, CardInfo cardInfo) {
        if (handler == null) {
            return;
        }
        handler.onPrimaryAction(listener, cardInfo);
    }

    public void dispatchRecharge(Fragment listener, CardInfo cardInfo) {
        if (handler == null) {
            return;
        }
        handler.onRecharge(listener, cardInfo);
    }

    public void dispatchAutoRecharge(Fragment listener, CardInfo cardInfo) {
        if (handler == null) {
            return;
        }
        handler.onAutoRecharge(listener, cardInfo);
    }

    public void setHandler(CardActionHandler handler) {
        this.handler = handler;
    }
}
