/*
 * Callbacks for card actions, each receiving the hosting fragment and the card. By default setMode
 * ignores its argument and returns the same handler, so calls can be chained.
 */
package card.action;

import com.miui.dalmedor.entity.CardInfo;

import miuix.appcompat.app.Fragment;

public interface CardActionHandler {

    default CardActionHandler setMode(int mode) {
        return this;
    }

    void onRecharge(Fragment listener, CardInfo cardInfo);

    void onPrimaryAction(Fragment listener, CardInfo cardInfo);

    void onAutoRecharge(Fragment listener, CardInfo cardInfo);

    void onCancel(Fragment listener, CardInfo cardInfo);

	void onUpdateCard(Fragment listener, CardInfo cardInfo);
}
