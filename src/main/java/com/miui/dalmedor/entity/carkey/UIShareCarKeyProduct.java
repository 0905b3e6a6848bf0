/*
 * Presents a shared ICCOA car key as a product entry. Title, description and logo come from the
 * wrapped card, and getExtra packs the vehicle and share fields into a Bundle with a fixed
 * protocol type and source type. The entry is never clickable, and isMore only reports what
 * setMore last stored.
 */
package com.miui.dalmedor.entity.carkey;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.entity.Product;
import com.dalmedor.smartcard.Coder;

import java.util.Arrays;
import java.util.List;

import nxp.uwb.ByteUtils;

public class UIShareCarKeyProduct implements IUICarKeyProduct {
    private boolean isMore;
    private ICCOACarKeyCardInfo mCardInfo;

    public boolean isClickable() {
        return false;
    }

    public boolean isMore() {
        return this.isMore;
    }

    public UIShareCarKeyProduct(ICCOACarKeyCardInfo cardInfo) {
        this.mCardInfo = cardInfo;
    }

    public String getDescription() {
        // Gives two lines: the privilege description, a newline, then the valid-to value.
        return this.mCardInfo.getPrivilege().getDescription() + "\n" + this.mCardInfo.getValidTo();
    }

    public Bundle getExtra() {
        Bundle bundle = new Bundle();
        bundle.putString("protocolType", "ICCOA_V2");
        bundle.putString("friendlyName", this.mCardInfo.getFriendlyName());
        // The card's hex vehicle id is decoded once. The bytes are stored as vehicleID and
        // hex-encoded again for vehicleOEMId, so both keys carry the same id.
        byte[] vehicleId = Coder.hexStringToBytes(this.mCardInfo.getVehicleId());
        bundle.putByteArray("vehicleID", vehicleId);
        bundle.putString("vehicleBrandId", this.mCardInfo.getVehicleBrandId());
        bundle.putString("vehicleOEMId", ByteUtils.bytesToHex(vehicleId));
        bundle.putString("shareID", this.mCardInfo.getShareID());
        bundle.putInt("sourceType", 1);
        bundle.putString("EXTRA_WIRELESS_CAPABILITIES", convertToString(Arrays.asList(this.mCardInfo.getVehicleWirelessCapabilities())));
        return bundle;
    }

    /**
     * Joins at most the first two capabilities with a comma. For example, ["A", "B", "C"] gives
     * "A,B", and a null or empty list gives an empty string.
     */
    private String convertToString(List<String> wirelessCapabilities) {
        StringBuilder sb = new StringBuilder();
        if (!(wirelessCapabilities == null || wirelessCapabilities.isEmpty())) {
            sb.append(wirelessCapabilities.get(0));
            if (wirelessCapabilities.size() > 1) {
                sb.append(",");
                sb.append(wirelessCapabilities.get(1));
            }
        }
        return sb.toString();
    }

    public String getId() {
        return this.mCardInfo.getShareID();
    }

    public String getLogo(Context context) {
        Product product = this.mCardInfo.getProduct();
        // Without a product, a fixed default image address is returned instead of card art.
        if (product == null) {
            return "https://cdn.example/door-card-img/admin_add/image_file_1628784559553.png";
        }
        return product.getCardArt();
    }

    public String getTitle() {
        return this.mCardInfo.getCardName();
    }

    public int getType() {
        return 1;
    }

    public void setMore(boolean more) {
        this.isMore = more;
    }
}
