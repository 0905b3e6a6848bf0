/*
 * Adapts the RKE function list for the quick card screen. Each row is an inflated FunctionSwitch,
 * added to the inherited functionSwitches list and bound from one RKE entry. Icons load from a URL
 * on devices where DeviceUtils.isCetusDevice is true, or when the adapter holds four items as the
 * holder is created. Each row reports its steady state to accessibility services as checked.
 */
package com.miui.tsmclient.ui.quick;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.RKE;
import com.miui.dalmedor.ui.evreza.RkeFunctionAdapter;
import com.miui.dalmedor.ui.widget.FunctionSwitch;
import com.miui.dalmedor.util.DeviceUtils;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import list.BaseListAdapter;

public class RkeCardAdapter extends RkeFunctionAdapter {
    private boolean cetusDevice;

    public RkeCardAdapter(boolean cardActivated) {
        super(cardActivated);
        cetusDevice = DeviceUtils.isCetusDevice();
    }

    @Override
    protected BaseListAdapter.BaseViewHolder<RKE> createViewHolder(int viewType, ViewGroup parent) {
        FunctionSwitch functionSwitch = (FunctionSwitch) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.switch_card_rke_item, parent, false);
        functionSwitches.add(functionSwitch);
        // getItemCount is read when the holder is created, so the URL choice depends on the list
        // size at that moment; for example, four items gives true.
        return new RkeViewHolder(functionSwitch, cetusDevice || getItemCount() == 4);
    }

    private static class RkeViewHolder  extends BaseListAdapter.BaseViewHolder<RKE> {
        private boolean loadFromUrl;

        public RkeViewHolder(@NonNull View itemView, boolean loadFromUrl) {
            super(itemView);
            this.loadFromUrl = loadFromUrl;
        }

        @Override
        public void bind(final RKE card, int position) {
            final FunctionSwitch functionSwitch = (FunctionSwitch) itemView;
            // The status view is hidden for every row.
            functionSwitch.setStatusViewVisibility(false);
            functionSwitch.loadIconFromUrl(loadFromUrl, card.getIcon());
            functionSwitch.setFunctionName(card.getDescription());
            // Function ids are hex text: "1A" becomes 26, and non-hex text makes Integer.valueOf
            // throw NumberFormatException.
            functionSwitch.setFunctionId(Integer.valueOf(card.getFunctionId(), 16));
            functionSwitch.setToggle(card.isToggle());
            // expose the switch state to accessibility services
            ViewCompat.setAccessibilityDelegate(itemView, new AccessibilityDelegateCompat(){
                @Override
                public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setChecked(functionSwitch.isSteadyState());
                }
            });
        }
    }
}
