/*
 * Gives each card view in a card stack a spoken description and a reading order for accessibility
 * services. The description depends on the slide view's status. In one status it is a tip about
 * switching cards. In the other it is text built by the card at this delegate's adapter position,
 * using a shared map from card class to label. Each view is also set to be read after its previous
 * sibling in the stack layout, so cards are announced in position order.
 */
package com.miui.dalmedor.ui.quick;

import android.content.Context;
import android.util.ArrayMap;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.ui.widget.SlideView;

import java.util.Map;

class CardInfoAccessibilityDelegate extends View.AccessibilityDelegate {
    private CardStackAdapter mAdapter;
    /**
     * Static and shared by every delegate: it is filled only by the first constructor call and
     * keyed by card class, with the label string as the value.
     */
    private static Map<Class<? extends CardInfo>, String> accessibilityMap = new ArrayMap<>();
    private int mPosition;
    private CardStackLayout mCardStackLayout;
    private Context mContext;

    public CardInfoAccessibilityDelegate(Context context, CardStackAdapter adapter, int position, CardStackLayout cardStackLayout) {
        mContext = context;
        mAdapter = adapter;
        mCardStackLayout = cardStackLayout;
        mPosition = position;
        // Only the first construction loads the strings, so every later instance reuses the labels
        // resolved from that first context's resources.
        if (accessibilityMap.isEmpty()) {
            accessibilityMap.put(BankCardInfo.class, context.getResources().getString(R.string.accessibility_content_desc_bank_card));
            accessibilityMap.put(PayableCardInfo.class, context.getResources().getString(R.string.accessibility_content_desc_payable_card));
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        // Super runs first, so the defaults it sets stay in place unless the status switch below
        // overrides the description.
        super.onInitializeAccessibilityNodeInfo(host, info);
        if (host instanceof SlideView) {
            SlideView slideView = (SlideView) host;
            if (mAdapter != null) {
                // Only statuses 0 and 1 change the description; any other value keeps what super
                // set.
                switch (slideView.getViewStatus()) {
                    case 0: {
                        info.setContentDescription(mContext.getResources().getString(R.string.switch_card_other_card_tips));
                        break;
                    }
                    case 1: {
                        // The card info receives the class-to-label map and chooses its own text
                        // from it.
                        info.setContentDescription(mAdapter.getItem(mPosition).getCardInfo().getContentDescription(accessibilityMap));
                        break;
                    }
                }
                // Position 0 has no earlier sibling; for position 3, the node is read after layout
                // child 2.
                if (mPosition != 0) {
                    info.setTraversalAfter(mCardStackLayout.getChildAt(mPosition - 1));
                }
            }

        }
    }
}
