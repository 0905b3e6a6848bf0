/*
 * Gives one card view in a stacked card layout its accessibility behaviour. It sets the spoken
 * description from the card view's status, makes the card read after the previous child, and marks
 * only non-selected cards as clickable. A click action either pops up one card or pops up the
 * whole stack. Each delegate is bound to one fixed position. All delegates share a static map of
 * card-type descriptions.
 */
package com.miui.dalmedor.ui.quick;

import android.content.Context;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.ui.widget.SlideView;

import java.util.Map;

class CardStackAccessibilityDelegate extends View.AccessibilityDelegate {
    /**
     * Shared by all delegates and filled only once, from the resources of the first delegate's
     * context; later delegates reuse those strings.
     */
    private static Map<Class<? extends CardInfo>, String> cardDescriptions = new ArrayMap();
    private CardStackAdapter adapter;
    private Context context;
    private CardStackLayout layout;
    private int position;

    public CardStackAccessibilityDelegate(Context context, CardStackAdapter adapter, int position, CardStackLayout layout) {
        this.context = context;
        this.adapter = adapter;
        this.layout = layout;
        this.position = position;
        if (cardDescriptions.isEmpty()) {
            cardDescriptions.put(BankCardInfo.class, context.getResources().getString(R.string.accessibility_content_desc_bank_card));
            cardDescriptions.put(PayableCardInfo.class, context.getResources().getString(R.string.accessibility_content_desc_payable_card));
        }
    }

    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        if (host instanceof SlideView) {
            SlideView slideView = (SlideView) host;
            if (this.adapter != null) {
                // Status 0 gets a generic tip, and status 1 reads the card's own description built
                // with the type map. Any other status keeps the default description from the super
                // call.
                switch (slideView.getViewStatus()) {
                    case 0:
                        info.setContentDescription(this.context.getResources().getString(R.string.switch_card_other_card_tips));
                        break;
                    case 1:
                        info.setContentDescription(this.adapter.getItem(this.position).getCardInfo().getContentDescription(cardDescriptions));
                        break;
                }
                // Position 0 has no earlier card; every other card is read after the child at
                // position minus one.
                if (this.position != 0) {
                    info.setTraversalAfter(this.layout.getChildAt(this.position - 1));
                }
            }
            // The currently selected card is not clickable.
            boolean z = ((Integer) slideView.getTag(R.id.cardstack_internal_position_tag)).intValue() != this.layout.getSelectedCardPosition();
            slideView.setClickable(z);
        }
    }

    public boolean performAccessibilityAction(@NonNull View host, int action, @Nullable Bundle args) {
        // Every other action keeps the default handling.
        if (action != AccessibilityNodeInfo.ACTION_CLICK) {
            return super.performAccessibilityAction(host, action, args);
        }
        // With exactly two items in the adapter, or when the host's status is 1, only the host
        // card pops up; otherwise the whole stack pops up.
        if (this.adapter.getCount() == 2 || ((SlideView) host).getViewStatus() == 1) {
            this.layout.popUpCard(host);
        } else {
            this.layout.popUpCards();
        }
        return true;
    }
}
