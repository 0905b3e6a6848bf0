/*
 * Shows remote-control functions as FunctionSwitch rows and lets callers push state changes to
 * them. Each switch created for a holder is recorded in functionSwitches. The update methods walk
 * that list rather than the adapter's data, matching by the hex-parsed function id set during
 * bind. The list only grows until clearSwitches empties it.
 */
package com.miui.dalmedor.ui.evreza;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.RKE;
import com.miui.dalmedor.ui.widget.FunctionSwitch;

import java.util.ArrayList;
import java.util.List;

import list.BaseListAdapter;

public class RkeFunctionAdapter extends BaseListAdapter<RKE> {
    /**
     * Holds every switch view created by createViewHolder, including ones not currently on screen.
     */
    final protected List<FunctionSwitch> functionSwitches = new ArrayList<>();

    public RkeFunctionAdapter(boolean itemClickEnable) {
        super(itemClickEnable);
    }

    @Override
    protected BaseViewHolder<RKE> createViewHolder(int viewType, ViewGroup parent) {
        FunctionSwitch functionSwitch = (FunctionSwitch) LayoutInflater.from(parent.getContext()).
                inflate(R.layout.car_key_detail_rke_item, parent, false);
        functionSwitches.add(functionSwitch);

        return new RkeFunctionHolder(functionSwitch);
    }

    /**
     * Changes only the first switch whose id equals functionId. A function_op of 0 gives state 5
     * and any other value gives state 3; with no match, nothing changes.
     */
    public void updateFunctionState(int functionId, int function_op) {
        for (FunctionSwitch switchView : functionSwitches) {
            if (switchView.getFunctionId() == functionId) {
                switchView.changeState(function_op == 0 ? 5 : 3);
                break;
            }
        }
    }

    public void setAllOff() {
        for (FunctionSwitch switchView : functionSwitches) {
            switchView.changeState(0);
        }
    }

    public void setAllOn() {
        for (FunctionSwitch switchView : functionSwitches) {
            switchView.changeState(5);
        }
    }

    public void clearSwitches() {
        functionSwitches.clear();
    }

    private static class RkeFunctionHolder extends BaseListAdapter.BaseViewHolder<RKE> {
        public RkeFunctionHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bind(RKE item, int position) {
            FunctionSwitch functionSwitch = (FunctionSwitch) itemView;
            functionSwitch.loadIconFromUrl(false, item.getIcon());
            functionSwitch.setFunctionName(item.getDescription());
            // The function id is parsed as hexadecimal, so "1A" becomes 26; a non-hex string
            // throws NumberFormatException.
            functionSwitch.setFunctionId(Integer.valueOf(item.getFunctionId(), 16));
            functionSwitch.setToggle(item.isToggle());

            // Clickability is read from the switch's steady state each time accessibility builds
            // the node, so it tracks later state changes.
            ViewCompat.setAccessibilityDelegate(itemView, new AccessibilityDelegateCompat(){
                        @Override
                        public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);
                            info.setClickable(functionSwitch.isSteadyState());
                        }
                    }
            );
        }
    }
}
