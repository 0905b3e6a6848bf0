/*
 * Wraps a product-list product as a clickable OEM car row and packs what the pairing flow needs
 * into a Bundle. convert filters the list first: BLE-protocol products stay only when BleManager
 * reports discovery as ready, and all others always pass. For BLE products, isSupport checks the
 * BLE SDK version against the product's lowest version, and getAlertDialog offers a dialog that
 * opens the system Bluetooth settings. For other protocols, isSupport returns true and no dialog
 * is given.
 */
package com.miui.dalmedor.entity.carkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.evreza.PairingConfig;
import com.miui.dalmedor.entity.evreza.ProductList;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.BleManager;

import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.AlertDialog;

public class UICarKeyProduct implements IUICarKeyProduct {
    public static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";

    private ProductList.ProductInfo mCarKeyProduct;

    public static List<IUICarKeyProduct> convert(List<ProductList.ProductInfo> products) {
        List<IUICarKeyProduct> result = new ArrayList<>();
        // The input order is kept, and a BLE product skipped here is simply absent, with no
        // placeholder row.
        for (ProductList.ProductInfo product : products) {
            if (product.isBLEProtocolType()) {
                // The readiness check runs once per BLE product, using the application-wide
                // context from AppEnvironment.
                if (BleManager.getInstance(AppEnvironment.getContext()).isDiscoveryReady()) {
                    result.add(new UICarKeyProduct(product));
                }
            } else {
                result.add(new UICarKeyProduct(product));
            }
        }
        return result;
    }

    public UICarKeyProduct(ProductList.ProductInfo product) {
        mCarKeyProduct = product;
    }

    @Override
    public int getType() {
        return OEM_CAR;
    }

    @Override
    public String getId() {
        return mCarKeyProduct.getProductName();
    }

    @Override
    public String getTitle() {
        return mCarKeyProduct.getProductName();
    }

    @Override
    public String getDescription() {
        return mCarKeyProduct.getProductDescription();
    }

    @Override
    public String getLogo(Context context) {
        return mCarKeyProduct.getLogo(context);
    }

    @Override
    public Bundle getExtra() {
        Bundle bundle = new Bundle();
        // CCC and ICCOA_V2 products both carry OEM id, brand id, card art and product name, and
        // only CCC adds the wireless capabilities. Any other protocol type gets none of these keys
        // but still gets the common ones below.
        if (TextUtils.equals(mCarKeyProduct.getProtocolType(), "CCC")) {
            bundle.putString("vehicleOEMId", mCarKeyProduct.mVehicleOEMId);
            bundle.putString("vehicleBrandId", mCarKeyProduct.mVehicleBrandId);
            bundle.putString("cardArt", mCarKeyProduct.mCardArt);
            bundle.putString("productName", mCarKeyProduct.mProductName);
            bundle.putString("EXTRA_WIRELESS_CAPABILITIES", mCarKeyProduct.getWirelessType());
        } else if (TextUtils.equals(mCarKeyProduct.getProtocolType(), "ICCOA_V2")) {
            bundle.putString("vehicleOEMId", mCarKeyProduct.mVehicleOEMId);
            bundle.putString("vehicleBrandId", mCarKeyProduct.mVehicleBrandId);
            bundle.putString("cardArt", mCarKeyProduct.mCardArt);
            bundle.putString("productName", mCarKeyProduct.mProductName);
        }
        PairingConfig pairingConfig = mCarKeyProduct.getPairingConfig();
        if (pairingConfig != null) {
            // pairingConfig is added only when present, so receivers must treat it as optional.
            bundle.putParcelable("pairingConfig", pairingConfig);
        }
        bundle.putBoolean("enableNewTask", mCarKeyProduct.isEnableNewTask());
        bundle.putString("lowestAppVersionCode", mCarKeyProduct.getAppLowestVersion());
        bundle.putString("protocolType", mCarKeyProduct.getProtocolType());
        bundle.putString("appPkgName", mCarKeyProduct.mAppPkgName);
        // Without an app config the pairing link is stored as null rather than left out.
        bundle.putString("appPairingLink", mCarKeyProduct.mAppConfig != null ? mCarKeyProduct.mAppConfig.getAppPairingLink() : null);
        bundle.putString("tsm_sourceChannel", "wallet");
        return bundle;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    public AlertDialog getAlertDialog(final Activity context) {
        if (mCarKeyProduct.isBLEProtocolType()) {
            return new AlertDialog.Builder(context).setTitle(R.string.ble_version_tip_title)
                    .setMessage(R.string.ble_version_tip_content).setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ble_version_tip_positive_text, (dialog, which) -> {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(ACTION_BLUETOOTH_SETTINGS);
                        // Setting the package limits the intent to the system settings app instead
                        // of any handler of that action.
                        intent.setPackage("com.android.settings");
                        context.startActivity(intent);
                    }).create();
        }
        // Non-BLE products get null, so callers must check the result before showing it.
        return null;
    }

    public boolean isSupport(Context context) {
        if (mCarKeyProduct.isBLEProtocolType()) {
            int lowestVersion = 0;
            try {
                // A lowest version that is missing or not a plain integer, such as "1.2", throws
                // here and makes the product unsupported.
                lowestVersion = Integer.parseInt(mCarKeyProduct.getBLELowestVersion());
            } catch (NumberFormatException e){
                return false;
            }
            return BleManager.getInstance(context).isSdkVersionAtLeast(lowestVersion);
        }
        return true;
    }
}
