/*
 * Presenter contract used by the SE-clean screen. Besides the lifecycle and model-subscription
 * methods it re-declares from BasePresenter, it adds fetchCardList, called with true from the
 * network-error retry and with false from onResume, and cleanSe, given the cards to erase.
 */
package clean.se.card;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.CleanSeData;

import mvp.BaseModel;
import mvp.BasePresenter;
import mvp.BaseView;

import java.util.List;

public interface CleanSePresenter extends BasePresenter {
    @Override
    void attach(BaseView baseView);

    @Override
    void init(Context context, Bundle bundle, Bundle bundle2);

    @Override
    void release();

    @Override
    void detach();

    @Override
    void onSaveInstanceState(Bundle bundle);

    @Override
    void subscribe(BaseModel baseModel);

    @Override
    void unsubscribe(BaseModel baseModel);

    void fetchCardList(boolean fullData);

    public void cleanSe(List<CleanSeData> cards);
}
