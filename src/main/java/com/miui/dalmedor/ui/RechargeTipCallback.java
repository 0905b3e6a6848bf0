package com.miui.dalmedor.ui;

import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.util.PreferenceUtils;

import gartaza.GartazaHelper;

// Shows the recharge tip dialog first unless it was already confirmed or the user owns the card.
class RechargeTipCallback extends GartazaHelper.BaseGartazaCallback {
    final CardRechargeFragment fragment;
    final int feePosition;

    /**
     * feePosition is the grid position tapped before the gartaza check began.
     */
    RechargeTipCallback(CardRechargeFragment fragment, GartazaHelper helper, int feePosition) {
        super(helper);
        this.fragment = fragment;
        this.feePosition = feePosition;
    }

    @Override
    public void onSuccess() {
        // The cast requires the fragment's cardInfo to be a PayableCardInfo.
        if (!PreferenceUtils.getBoolean(fragment.mAppContext, "has_recharge_tip", false) && !((PayableCardInfo) fragment.mCardInfo).isOwner()) {
            CardRechargeFragment.showRechargeTipDialog(this.fragment, feePosition);
        } else {
            CardRechargeFragment.applyRechargeFee(fragment, feePosition);
        }
    }
}
