/*
 * Shows the current APDU batch in a RecyclerView through a MulticastAddressUtil adapter, with a
 * dismiss button that asks to return to the operation view. setApduList copies the given list into
 * the layout's own list and hands it to the adapter's updateList together with the current index.
 * setDismissListener makes the button report "show_apdu_operation_view" = true to the callback.
 */
package com.miui.tsmclient.apduassert;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apdu.MulticastAddressUtil;

import com.miui.tsmclient.R;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.AppEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApduListLayout extends LinearLayout{
    private RecyclerView recyclerView;

    private Button dismissButton;

    private MulticastAddressUtil adapter;

    private List<TsmRpcModels.TsmCAPDU> apduList;

    public ApduListLayout(Context context) {
        this(context,null);
    }

    public ApduListLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ApduListLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        final LayoutInflater inflater = LayoutInflater.from(AppEnvironment.getContext());
        // Inflating with this as root attaches the layout to this view, so view is this layout and
        // the lookups below search it.
        final View view = inflater.inflate(R.layout.instruction_assert_mode_three,this);
        recyclerView = view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(AppEnvironment
                .getContext()));

        // The adapter is created while apduList is still null, and its entries arrive only through
        // setApduList.
        adapter = new MulticastAddressUtil(apduList);
        recyclerView.setAdapter(adapter);
        dismissButton = view.findViewById(R.id.dismiss);
    }

    /**
     * The list is cleared and refilled, so repeated calls replace the entries. The index is passed
     * to the adapter unchanged.
     */
    public void setApduList(List<TsmRpcModels.TsmCAPDU> apduList,int index) {
        if (this.apduList == null) {
            this.apduList = new ArrayList<>();
        }
        this.apduList.clear();
        this.apduList.addAll(apduList);
        adapter.updateList(this.apduList,index);
    }

    private void onDismissClicked(ApduDialogHelper.ApduCallback listener,View view) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("show_apdu_operation_view",true);
        listener.onResult(result);
    }

    public void setDismissListener(ApduDialogHelper.ApduCallback callback) {
        // If the layout has no dismiss button, no listener is set and the list dialog cannot send
        // its result.
        if (dismissButton != null) {
            dismissButton.setOnClickListener(V -> onDismissClicked(callback,V));
        }
    }
}
