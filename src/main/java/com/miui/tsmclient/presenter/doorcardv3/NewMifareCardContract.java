/*
 * Contract for a tag-reading screen: the presenter parses tags, checks whether a tag was issued,
 * and queries products and a guide image, and the view receives each result or an error.
 */
package com.miui.tsmclient.presenter.doorcardv3;

import android.nfc.Tag;

import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.tsmclient.common.mvp.IView;
import com.miui.dalmedor.entity.DoorCardProducts;
import com.miui.dalmedor.entity.MifareTag;

public interface NewMifareCardContract {

    interface Presenter extends IPresenter<View> {
        void parseTag(Tag tag, int type);

        void queryCardProductList(int flag);

        void queryGuideImage();

        void checkIssued(MifareTag mifareTag);

        void prepare();
    }

    interface View extends IView {
        void onParseTagFinished(MifareTag mifareTag);

        void updateCardProductList(DoorCardProducts doorCardProducts);

        void updateGuideImage(String path);

        /**
         * One showError overload takes a message string, as here, and the other takes a string
         * resource id.
         */
        void showError(int code, String error);

        void checkIssuedResult(boolean issued);

        void updateViewForReadingCard();

        void updateViewAfterReadCard();

        void showError(int code, int resId);

        void showContent();
    }
}
