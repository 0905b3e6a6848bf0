/*
 * Shows the door card guide layout. Its add button opens door card selection when a network
 * connection exists, and shows a no-network toast otherwise.
 */
package com.miui.dalmedor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.door.DoorCardSelectActivity;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.ViewUtil;

public class DoorCardGuideFragment extends BaseCardFragment {
    /**
     * Launches selection with request code 0, then calls finishActivity straight away instead of
     * waiting for a result.
     */
    private void startDoorCardSelect() {
        startActivityForResult(new Intent(getActivity(), DoorCardSelectActivity.class), 0);
        finishActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.add_door_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked on every click, not once when the view is created.
                if (NetworkUtils.isNetworkConnected(mAppContext)) {
                    startDoorCardSelect();
                } else {
                    ViewUtil.showToastFromResource(mAppContext, R.string.no_network_error);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_mifare_guide, container, false);
    }
}
