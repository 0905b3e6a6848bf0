package com.miui.dalmedor.ui.evreza;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.carkey.IUICarKeyInfo;
import com.miui.dalmedor.ui.traditionalcarkey.CarKeyRenameActivity;

/**
 * The options under the key opened in the car key list: every key opens its detail page (a
 * traditional or BLE key's holds rename and delete), a digital key (CCC, ICCOA) its sharing page
 * when its product allows it; a traditional or BLE key can be renamed. Each page is started for
 * request 1, whose RESULT_OK makes the list sync its keys.
 */
public class CarKeyCardDetailOptionView extends LinearLayout {
    private View detailItem;
    private View shareItem;
    private View renameItem;
    private CarKeyListFragment host;
    private CardInfo cardInfo;

    public CarKeyCardDetailOptionView(Context context) {
        this(context, null);
    }

    public CarKeyCardDetailOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        detailItem = findViewById(R.id.car_key_option_detail);
        shareItem = findViewById(R.id.car_key_option_share);
        renameItem = findViewById(R.id.car_key_option_rename);
        detailItem.setOnClickListener(v -> open(CarKeyNewDetailActivity.class));
        shareItem.setOnClickListener(v -> open(CarKeySharingActivity.class));
        renameItem.setOnClickListener(v -> open(CarKeyRenameActivity.class));
    }

    /**
     * Shows the options of the key; the selected card view is the one the list moved above them.
     */
    public void bind(IUICarKeyInfo carKeyInfo, CarKeyListFragment host, View selectedView) {
        this.host = host;
        cardInfo = carKeyInfo.getCardInfo();
        if (cardInfo == null && carKeyInfo.getExtra() != null) {
            cardInfo = carKeyInfo.getExtra().getParcelable("card_info");
        }
        boolean digital = cardInfo != null && (cardInfo.isDigitalCarKeyCard() || cardInfo.isICCOACarKeyCard());
        boolean shareable = digital && cardInfo instanceof CarKeyCardInfo
                && ((CarKeyCardInfo) cardInfo).isSupportToShare();
        boolean renamable = cardInfo != null && (cardInfo.isTraditionalCarKeyCard() || cardInfo.isBLECarKeyCard());
        detailItem.setVisibility(digital || renamable ? VISIBLE : GONE);
        shareItem.setVisibility(shareable ? VISIBLE : GONE);
        renameItem.setVisibility(renamable ? VISIBLE : GONE);
    }

    /** Drops the key and the list; a click after this does nothing. */
    public void release() {
        host = null;
        cardInfo = null;
    }

    private void open(Class<?> page) {
        if (host == null || cardInfo == null || !host.isFragmentActive()) {
            return;
        }
        Intent intent = new Intent(getContext(), page);
        intent.putExtra("card_info", cardInfo);
        host.startForResult(intent, 1);
    }
}
