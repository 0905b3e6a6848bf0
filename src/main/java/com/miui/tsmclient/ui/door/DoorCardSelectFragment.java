/*
 * Lists four ways to add a door card and starts the matching flow when one is tapped. All four
 * rows share mSelectCardListener, which picks the target from the clicked view's id. The mifare
 * row opens a dalmedor URI, the lock and community rows open list activities, and the custom row
 * opens NewMifareCardActivity. Every launch uses REQUEST_CODE_ISSUE, and an OK result is handed to
 * the hosting activity before this fragment finishes.
 */
package com.miui.tsmclient.ui.door;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.miui.tsmclient.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.tsmclient.ui.BaseFragment;
import com.miui.dalmedor.ui.NewMifareCardActivity;
import com.miui.dalmedor.ui.widget.OnValidClickListener;

public class DoorCardSelectFragment extends BaseFragment {

    /**
     * Used by every launch in mSelectCardListener and checked again in onActivityResult.
     */
    public static final int REQUEST_CODE_ISSUE = 1;
    /**
     * Set as intent data for the mifare row, so the handler is resolved from the URI rather than
     * from a class.
     */
    private static final String URL_OPEN_MIFARE = "dalmedor://card?type=0&action=issue_mifare";

    @Override
    public View doInflateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.door_card_select_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        }

        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_screenName", "mifareAddList");
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_ISSUE && resultCode == Activity.RESULT_OK) {
            // The result is set on the activity itself, so whoever started that activity receives
            // the data from the launched screen.
            getActivity().setResult(resultCode, data);
            finish();
        }
    }

    private void initView(View view) {
        RelativeLayout mifareLayout = view.findViewById(R.id.nextpay_door_card_mifare_layout);
        // All four rows share one listener that tells them apart by view id.
        mifareLayout.setOnClickListener(mSelectCardListener);
        RelativeLayout lockLayout = view.findViewById(R.id.nextpay_door_card_lock_layout);
        lockLayout.setOnClickListener(mSelectCardListener);
        View communityLayout = view.findViewById(R.id.nextpay_door_card_community_layout);
        communityLayout.setOnClickListener(mSelectCardListener);
        View customLayout = view.findViewById(R.id.nextpay_door_card_custom_layout);
        customLayout.setOnClickListener(mSelectCardListener);
    }

    private OnValidClickListener mSelectCardListener = new OnValidClickListener() {
        @Override
        protected void onValidClick(View v) {
            Intent intent = new Intent();
            String clickId;
            switch (v.getId()) {
                case R.id.nextpay_door_card_mifare_layout:
                    intent.setData(Uri.parse(URL_OPEN_MIFARE));
                    // The mifare row sends type 0, and the custom row sends 1 under the same key.
                    intent.putExtra("key_mifare_card_type", 0);
                    clickId = "mifare";
                    break;
                case R.id.nextpay_door_card_lock_layout:
                    intent.setClass(getActivity(), DoorCardProductListActivity.class);
                    clickId = "smartLock";
                    break;
                case R.id.nextpay_door_card_community_layout:
                    intent.setClass(getActivity(), DoorCardCommunityListActivity.class);
                    clickId = "community";
                    break;
                case R.id.nextpay_door_card_custom_layout:
                    intent.setClass(getActivity(), NewMifareCardActivity.class);
                    intent.putExtra("key_mifare_card_type", 1);
                    clickId = "blankCard";
                    break;
                default:
                    // Any other view returns before launching or logging, so clickId is always set
                    // when startActivityForResult is reached.
                    return;
            }
            startActivityForResult(intent, REQUEST_CODE_ISSUE);

            SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
            // The event records which row was tapped, along with the screen name also logged in
            // onActivityCreated.
            builder.put("tsm_clickId", clickId).put("tsm_screenName", "mifareAddList");
            SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
        }
    };
}
