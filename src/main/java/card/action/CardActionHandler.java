package card.action;

import com.miui.dalmedor.entity.CardInfo;

import miuix.appcompat.app.g0_2;

public interface CardActionHandler {

    /**
     * The default ignores mode and returns the same handler, so chained calls still work on every
     * implementation.
     */
    default CardActionHandler setMode(int mode) {
        return this;
    }

    void onRecharge(g0_2 listener, CardInfo cardInfo);

    void onPrimaryAction(g0_2 listener, CardInfo cardInfo);

    void onAutoRecharge(g0_2 listener, CardInfo cardInfo);

    void onCancel(g0_2 listener, CardInfo cardInfo);

	void onUpdateCard(g0_2 listener, CardInfo cardInfo);
}
