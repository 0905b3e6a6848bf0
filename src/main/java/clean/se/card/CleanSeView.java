/*
 * Callbacks the presenter makes on the SE-clean screen: card lists, error and login states,
 * loading, per-card status changes, the next step, and opening the fail screen.
 */
package clean.se.card;

import com.miui.dalmedor.entity.CleanSeData;

import mvp.BaseView;

import java.util.List;

public interface CleanSeView extends BaseView {
    void showCardList(List<CleanSeData> allCards, List<CleanSeData> untransferCards);

    void showNetworkError();

    void showNoLogin();

    void hideErrorLayout();

    void onCardStatusChanged(List<CleanSeData> cardList, int position);

    void showLoading();

    void showTransferCards(List<CleanSeData> cards);

    void showNextStep();

    void openFailActivity(List<CleanSeData> failCards);
}
