/*
 * Wraps a DoorCardProduct as a clickable product entry and decides what a tap does. convert builds
 * one wrapper per product in list order. startActivity opens the issuer's app, a web page or a
 * link, depending on the product's link type.
 */
package com.miui.dalmedor.entity.carkey;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DoorCardProduct;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.NextPayNavigator;

import java.util.ArrayList;
import java.util.List;

public class UITraditionalCarKeyProduct implements IUICarKeyProduct {
    private DoorCardProduct mCarKeyProduct;

    public boolean isClickable() {
        return true;
    }

    public UITraditionalCarKeyProduct(DoorCardProduct carKeyProduct) {
        this.mCarKeyProduct = carKeyProduct;
    }

    public String getDescription() {
        return this.mCarKeyProduct.getProductDesc();
    }

    public Bundle getExtra() {
        Bundle params = new Bundle();
        params.putString("appPkgName", this.mCarKeyProduct.getAppPkgName());
        return params;
    }

    /**
     * Id and title are both the product name, so two products with the same name share an id.
     */
    public String getId() {
        return this.mCarKeyProduct.getProductName();
    }

    public String getLogo(Context context) {
        return this.mCarKeyProduct.getLogo();
    }

    public String getTitle() {
        return this.mCarKeyProduct.getProductName();
    }

    public int getType() {
        return 3;
    }

    public static List<IUICarKeyProduct> convert(List<DoorCardProduct> carKeyProductList) {
        List<IUICarKeyProduct> uiList = new ArrayList<>();
        for (DoorCardProduct product : carKeyProductList) {
            uiList.add(new UITraditionalCarKeyProduct(product));
        }
        return uiList;
    }

    /**
     * The link-type checks run in the order action, web, scheme, and only the first match acts; a
     * product matching none does nothing. requestCode is used on the action and scheme paths but
     * not on the web path, which takes the car key action bar string as its title.
     */
    public void startActivity(Fragment fragment, int requestCode) {
        if (this.mCarKeyProduct.isAppLinkTypeOfAction()) {
            AppUtils.launchAppForResult(fragment, this.mCarKeyProduct.getAppPkgName(), requestCode);
        } else if (this.mCarKeyProduct.isAppLinkTypeOfWeb()) {
            NextPayNavigator.openHybrid(fragment, this.mCarKeyProduct.getIssuerAppLink(), fragment.getResources().getString(R.string.car_key_action_bar_name));
        } else if (this.mCarKeyProduct.isAppLinkTypeOfScheme()) {
            AppUtils.openUriOrStore(fragment.getActivity(), this.mCarKeyProduct.getAppPkgName(), this.mCarKeyProduct.getIssuerAppLink(), requestCode);
        }
    }
}
